// Stand-in for Simple Facebook's Permission (com.sromku:simple-fb, not served); see SimpleFacebook.
package com.sromku.simple.fb;

public enum Permission {
    EMAIL
}
