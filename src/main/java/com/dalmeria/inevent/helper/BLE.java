package com.dalmeria.inevent.helper;

import java.util.UUID;

/**
 *
 * UUIDs do serviço e da característica BLE da impressora
 *
 */
public class BLE {
	final static public UUID SERVICE_UUID = UUID.fromString("6e1b605a-0f4b-41d2-aaff-823dadbeff7e");
	final static public UUID CHARACTERISTIC_UUID = UUID.fromString("52007a44-b164-47c0-90d4-a1ae29d129a9");
}
