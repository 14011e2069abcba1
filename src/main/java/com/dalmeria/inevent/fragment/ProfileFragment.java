/*
 * Shows the signed-in person's profile and lets them link Facebook or LinkedIn, edit the profile,
 * send feedback and sign out. Once the view exists it posts a refresh request on the default
 * EventBus. The reply reaches onPersonRefresh, which hands the person to configureProfileFragment
 * to fill the text views, QR code, avatar and tag chips. CompanyTool settings decide which rows
 * appear. Facebook linking chains a Facebook login, a profile fetch and two server requests
 * through Delegate callbacks that share the dialog field. It ends by swapping in a fresh
 * ProfileFragment, while editing and LinkedIn linkage restart ProfileActivity when their screen
 * returns.
 */
package com.dalmeria.inevent.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmeria.inevent.FullScreenSinglePhotoActivity;
import com.dalmeria.inevent.InEvent;
import com.dalmeria.inevent.LinkLinkedInActivity;
import com.dalmeria.inevent.MainActivity;
import com.dalmeria.inevent.ProfileActivity;
import com.dalmeria.inevent.ProfileEditActivity;
import com.dalmeria.inevent.R;
import com.dalmeria.inevent.content.CompanyTool;
import com.dalmeria.inevent.content.GlobalContents;
import com.dalmeria.inevent.content.Person;
import com.dalmeria.inevent.content.Tag;
import com.dalmeria.inevent.helper.Constants;
import com.dalmeria.inevent.helper.EventBusHelper;
import com.dalmeria.inevent.helper.ToastHelper;
import com.dalmeria.inevent.helper.ToolbarActivity;
import com.dalmeria.inevent.network.DefAPI;
import com.dalmeria.inevent.network.Delegate;
import com.dalmeria.inevent.service.PersonService;
import com.dalmeria.view.NewTextView;
import com.dalmeria.view.Picture;
import com.dalmeria.view.RowLayout;
import com.sromku.simple.fb.Permission;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;
import com.sromku.simple.fb.entities.Profile;
import com.sromku.simple.fb.listeners.OnLoginListener;
import com.sromku.simple.fb.listeners.OnProfileListener;

import java.net.HttpURLConnection;
import java.util.List;

import org.apache.http.HttpResponse;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

/**
 * The class-level DefaultLocale suppression covers the toUpperCase calls without a locale in the
 * initials and tag chips; these use the device's default locale.
 */
@SuppressLint("DefaultLocale") public class ProfileFragment extends Fragment {
	public static String TAG = "ProfileFragment";
	
	/**
	 * Set in onViewCreated and used by every dialog, toast and activity start below, so the host
	 * activity must be a ToolbarActivity.
	 */
	private ToolbarActivity mainActivity = null;
	private GlobalContents globalContents;
	/**
	 * Read in onCreateView, because onViewCreated already needs it to decide whether the phone row
	 * is shown.
	 */
	private CompanyTool companyTool;
	
	private TextView userName;
	private TextView userEmail;
	private TextView userPhone;
	private TextView userCity;
	private TextView userHeadline;
	private TextView txtUserSummary;
	private TextView facebookID;
	private TextView linkedInID;
	private View facebookProfile;
	private View linkedinProfile;
	/**
	 * Progress dialog for Facebook linking; the result callbacks of both UpdateUser and
	 * UpdateFacebook call dismiss on it.
	 */
	private AlertDialog dialog = null;
	private View layoutInterests;
	private RowLayout layoutTags;
	private ImageView userPicture;
	private View layoutQRCode;
	private View actionMyCode;
	private ImageView qrCodeImage;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Activate the option menu 
		setHasOptionsMenu(true);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Fetched before inflation because onViewCreated, which runs after this, reads companyTool
		// at once.
		companyTool = GlobalContents.getCompanyTool(getActivity());
		return inflater.inflate(R.layout.fragment_profile, container, false);
	}
	
	@Override public void onViewCreated(View rootView, Bundle savedInstanceState) {
		// Throws ClassCastException if the host is not a ToolbarActivity.
		mainActivity = (ToolbarActivity) getActivity();
		globalContents = GlobalContents.getGlobalContents(this.mainActivity);
		
		// GUI elements 
		userPicture = (ImageView) rootView.findViewById(R.id.userPicture);
		userName = (TextView) rootView.findViewById(R.id.textName);
		userEmail = (TextView) rootView.findViewById(R.id.textUserEmail);
		txtUserSummary = (TextView) rootView.findViewById(R.id.txtUserSummary);
		userHeadline = (TextView) rootView.findViewById(R.id.textUserHeadline);
		userPhone = (TextView) rootView.findViewById(R.id.textUserPhone);
		userCity = (TextView) rootView.findViewById(R.id.textUserCity);
		facebookID = (TextView) rootView.findViewById(R.id.facebookID);
		linkedInID = (TextView) rootView.findViewById(R.id.linkedInID);
		facebookProfile = rootView.findViewById(R.id.facebookProfile);
		linkedinProfile = rootView.findViewById(R.id.linkedinProfile);
		layoutTags = (RowLayout) rootView.findViewById(R.id.layoutTags);
		layoutInterests = rootView.findViewById(R.id.layoutInterests);
		layoutQRCode = rootView.findViewById(R.id.layoutQRCode);
		actionMyCode = rootView.findViewById(R.id.actionMyCode);
		qrCodeImage = (ImageView)rootView.findViewById(R.id.qrCode);

		// The phone view may be absent from the layout; when present, it is hidden if the company
		// blocks telephones.
		if(userPhone != null) {
			if(companyTool.isBlockTelephones()){
					userPhone.setVisibility(View.GONE);
			} else {
				userPhone.setVisibility(View.VISIBLE);
			}
		}
		
		View actionSignOut = rootView.findViewById(R.id.actionSignOut);
		if(actionSignOut != null){
			// When logout is blocked the button is hidden and gets no click listener.
			if(GlobalContents.getCompanyTool(getActivity()).isBlockLogout()){
				actionSignOut.setVisibility(View.GONE);
			} else {
				actionSignOut.setOnClickListener(new View.OnClickListener() {
					
					@Override public void onClick(View v) {
						new AlertDialog.Builder(mainActivity)
							.setTitle(String.format(getString(R.string.signOutAsk), getString(R.string.app_name)))
							.setPositiveButton(getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
							    // Only the Yes button posts UnauthorizedEvent; the sign-out itself
							    // is done by whatever subscribes to that event, not by this
							    // fragment.
							    @Override
								public void onClick(DialogInterface dialog, int which) {
							    	// Sign out
							    	EventBus.getDefault().post(new InEvent.UnauthorizedEvent());
							    	dialog.dismiss();
							    }
							})
							.setNegativeButton(getString(R.string.buttonNo), null).show();
					}
				});
			}
			
		}
		
		// Check if that is not the main profile fragment and edit title
		if(!(mainActivity instanceof MainActivity))
			mainActivity.getSupportActionBar().setTitle(R.string.Profile);
		
		// Request a refresh of the authenticated user
		EventBus.getDefault().post(new PersonService.RefreshPersonEvent(globalContents.getAuthenticatedUser(), getActivity().getApplicationContext()));
	}
	
	/**
	 * Runs on the main thread because it touches views, and receives the reply only while
	 * registered, from onResume to onStop. A null body falls back to the cached authenticated
	 * user, which may itself be null; configureProfileFragment then does nothing.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
    public void onPersonRefresh(PersonService.PersonEvent personEvent) {
		Person person;
		if(personEvent.response.body() != null)
			person = personEvent.response.body();
		else
			person = globalContents.getAuthenticatedUser();

		this.configureProfileFragment(person);
    }
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onFeedbackSent(PersonService.SendFeedbackSuccessEvent event) {
		// Confirms feedback sent from the options menu, once PersonService reports success.
		ToastHelper.make(R.string.toastThanksFeedback, mainActivity);
	}
	
	@Override public void onResume() {
		super.onResume();
		// Registration spans onResume to onStop, so events posted after onStop and before the next
		// onResume are not delivered here.
		EventBusHelper.register(EventBus.getDefault(), this);
	}
	
	@Override public void onStop() {
		EventBusHelper.unregister(EventBus.getDefault(), this);
		super.onStop();
	}
	
	/**
	 * Does nothing for a null user. Otherwise it fills the views from the person and wires the
	 * link actions and tag chips, and it runs again for every PersonEvent received.
	 */
	private void configureProfileFragment(final Person user) {
		if(user != null){
			// Show QRCode
			if(this.companyTool.isScanner() && globalContents.getCurrentEvent() != null){
				globalContents.getImageLoader(user.getQRCode(), qrCodeImage);
				actionMyCode.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View v) {
						// Opens the same QR URL full screen, with the display flag set to true.
						Intent intent = new Intent(mainActivity, FullScreenSinglePhotoActivity.class);
						intent.putExtra("photoUrl", user.getQRCode());
						intent.putExtra("display", true);
						mainActivity.startActivity(intent);
					}
				});
				
			} else {
				layoutQRCode.setVisibility(View.GONE);
			}
			
			// Check for image
			if(!user.getImage().equals(""))
				globalContents.getImageLoader(user.getImage(), userPicture);
			else {
				// An empty image URL draws an initials bitmap in place of a photo.
				String[] splitName = user.getName().trim().split(" ");
				int splitSize = splitName.length;
				// Builds two initials from the first and last words of the name: "Ana Maria Souza"
				// gives "AS". A one-word name uses the same word twice, so "Ana" gives "AA"; an empty
				// name gives none.
				String initials = splitName[0].isEmpty() ? "" : splitName[0].substring(0, 1).toUpperCase() + splitName[splitSize - 1].substring(0, 1).toUpperCase();
				userPicture.setImageBitmap(Picture.drawTextToBitmap(mainActivity, initials, true));
			}
				
			// The name is always set; the fields below keep the layout's own text when the
			// person's value is empty.
			this.userName.setText(user.getName());
			
			// Only set the e-mail when it is not empty
			if(!user.getEmail().equals(""))
				this.userEmail.setText(user.getEmail());
			
			if(!user.getHeadline().equals(""))
				this.userHeadline.setText(user.getHeadline());
			
			if(!user.getTelephone().equals(""))
				this.userPhone.setText(user.getTelephone());
			
			// The summary view may be absent from the layout, so it is null-checked before use.
			if (!user.getSummary().isEmpty() && txtUserSummary != null) {
				this.txtUserSummary.setText(user.getSummary());
			}
			
			// Hide the city field when it is empty
			if (!user.getCity().equals(""))
				this.userCity.setText(user.getCity());
			else 
				this.userCity.setVisibility(View.GONE);
			
			// Define a action to the user click facebook connect or switch activity to linkedin connect
			if(user.getFacebookID().equals("0") || user.getFacebookID().equals("")) {
				// A Facebook ID of "0" or empty counts as not linked, so the row becomes a linking
				// button. A linked account only gets the linked label and no click action.
				facebookProfile.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("DefaultLocale") @Override public void onClick(View v) {
						final Permission[] permissions = new Permission[] {Permission.EMAIL};
						// The configuration is built on every click, asking only for the e-mail
						// permission.
						final SimpleFacebookConfiguration configuration = new SimpleFacebookConfiguration.Builder().setAppId(getString(R.string.fb_id)).setNamespace("com.dalmeria.inevent").setPermissions(permissions).build();
						SimpleFacebook.setConfiguration(configuration);
						// Stored on the host so that UpdateUser's later getProfile call uses this
						// same instance.
						mainActivity.mSimpleFacebook = SimpleFacebook.getInstance(mainActivity);
						
						// Cancel and exception both show the network error toast, while a failed
						// login asks the user to accept the permissions.
						mainActivity.mSimpleFacebook.login(new OnLoginListener() {
							@Override public void onLogin(final String accessToken, List<Permission> acceptedPermissions, List<Permission> declinedPermissions) {
								
								// Shown only after a successful login, and it stays up until a
								// server response arrives.
								dialog = ProgressDialog.show(mainActivity, "", getString(R.string.progress_linking_facebook), true);
								
								// Constructing it starts the profile fetch; its own requestResults
								// handles the server reply to the facebookID edit.
								class UpdateUser extends Delegate {
									private DefAPI api;
									
									public UpdateUser() {
										// Obtain the user information
										final OnProfileListener onProfileListener = new OnProfileListener() {
											@Override public void onComplete(Profile profile) {
												// Created here, just before edit, with this
												// UpdateUser as the delegate that receives the
												// response.
												api = new DefAPI(UpdateUser.this);
												
												// The ID is set on the local person first, so that
												// edit sends the new value.
												user.setFacebookID(profile.getId());
												
												// Limits the edit request to the facebookID field.
												String[] updatesFields = {"facebookID"};
												
												try {
													// The reflection exceptions from edit are only
													// printed, and the code sends no request in that
													// case.
													user.edit(updatesFields , api);
												} catch (NoSuchFieldException e) {
													e.printStackTrace();
												} catch (IllegalAccessException e) {
													e.printStackTrace();
												} catch (IllegalArgumentException e) {
													e.printStackTrace();
												}
											}
										};
										
										mainActivity.mSimpleFacebook.getProfile(onProfileListener);
									}

									/**
									 * An HTTP 200 goes on to UpdateFacebook with the login's
									 * access token. A 406 means the Facebook account is already
									 * linked. Any other code, or no internet, shows the network
									 * error.
									 */
									@Override public void requestResults(boolean hasInternet, HttpResponse response, JSONObject object, String urlString) {
										dialog.dismiss();
										if(hasInternet){
											switch (response.getStatusLine().getStatusCode()) {
												case HttpURLConnection.HTTP_OK:
													new UpdateFacebook(accessToken, user);
													break;
													
												case HttpURLConnection.HTTP_NOT_ACCEPTABLE: ToastHelper.make(R.string.toastFacebookAlreadyLinked, mainActivity); break;
			
												default: ToastHelper.make(R.string.toastNetworkError, mainActivity);break;
												}
											} else {
												ToastHelper.make(R.string.toastNetworkError, mainActivity);
											}
									}

									@Override public DefAPI getAPI() {
										return null;
									}

									@Override public Context getContext() {
										return mainActivity;
									}

									@Override public void bitmapDelegate(Bitmap bm, int position, int flag) {
									}
								}
								new UpdateUser();
							}
							
							@Override public void onCancel() {ToastHelper.make(R.string.toastNetworkError, mainActivity);}
											
							@Override public void onException(Throwable throwable) {ToastHelper.make(R.string.toastNetworkError, mainActivity);}
							
							@Override public void onFail(String reason) {ToastHelper.make(R.string.toastAcceptPermissions, mainActivity);}
						});
					}
				});
			} else {
				// Linked accounts show the linked label and the row stays without a click action.
				this.facebookID.setText(R.string.profileLinked);
			}
			
			// Start linkedin login
			Log.d("UserLinkedIn", user.getLinkedInID());
			// LinkedIn uses the same rule: "0" or empty means not linked.
			if(user.getLinkedInID().equals("0") || user.getLinkedInID().equals("")) {
				linkedinProfile.setOnClickListener(new View.OnClickListener() {
					@SuppressLint("DefaultLocale") @Override public void onClick(View v) {
						Intent intent = new Intent(mainActivity, LinkLinkedInActivity.class);
						// Started from the host activity with FOR_LINKEDIN_LINKAGE, and it fades
						// in with no exit animation.
						mainActivity.startActivityForResult(intent, Constants.FOR_LINKEDIN_LINKAGE);
						mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.none);
					}
				});
			} else {
				this.linkedInID.setText(R.string.profileLinked);
			}

			// The company settings hide these rows whatever the link state, after the listeners
			// are already wired.
			if(!companyTool.isFacebookLogin()){
				facebookProfile.setVisibility(View.GONE);
			}

			if(!companyTool.isLinkedInLogin()){
				linkedinProfile.setVisibility(View.GONE);
			}
			
			// Tags
			if(user.getTags().size() == 0 || !(globalContents.getCurrentEvent() != null)){ // Hide the tags view if the user has no tags or there is no current event
				// The whole interests block is hidden when either condition holds, so no chips are
				// built.
				layoutInterests.setVisibility(View.GONE);
			} else {
				for(Tag tag: user.getTags()){
	                // We create a new TextView to each tag
	                NewTextView textView = new NewTextView(getActivity(), 2, 10);
	                // Each chip wraps its text in both directions.
	                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
	                        ViewGroup.LayoutParams.WRAP_CONTENT,
	                        ViewGroup.LayoutParams.WRAP_CONTENT);
	                
	                textView.setHorizontallyScrolling(true);
	                // setPadding takes raw pixels, so the chip's padding does not scale with
	                // screen density.
	                textView.setPadding(8, 4, 8, 4);
	                // Together with the single-line settings, a long tag name is cut at the end
	                // with an ellipsis instead of wrapping.
	                textView.setEllipsize(TextUtils.TruncateAt.END);
	                textView.setSingleLine(true);
	                textView.setMaxLines(1);
	                textView.setTextColor(Color.parseColor("#ffffff"));
	                textView.setLayoutParams(layoutParams);
	                textView.setText(tag.getName().toUpperCase());
	                

	                textView.setBackgroundResource(R.drawable.tag_text);
	                // The cast needs tag_text to inflate as a GradientDrawable (a shape drawable);
	                // any other drawable type throws ClassCastException.
	                GradientDrawable gradientDrawable = (GradientDrawable) textView.getBackground();

	                // The border and the fill use the same tag color, so the chip is one solid
	                // color. Color.parseColor throws IllegalArgumentException for a string it
	                // cannot parse.
	                gradientDrawable.setStroke(1, Color.parseColor(tag.getColor()));
	                gradientDrawable.setColor(Color.parseColor(tag.getColor())); 

	                // Chips are appended after any views layoutTags already holds.
	                this.layoutTags.addView(textView);
				}
				
			}
		}
	}
	
	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// This menu shows because onCreate enabled the options menu.
		inflater.inflate(R.menu.settings, menu); 
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Stays true for the two items handled here and takes super's answer otherwise.
		boolean returnValue = true;
		
		switch (item.getItemId()){
		case R.id.action_edit:
			Intent intent = new Intent(mainActivity, ProfileEditActivity.class);
			// Started from the fragment, so the result comes back to onActivityResult below with
			// FOR_REFRESH.
			startActivityForResult(intent, Constants.FOR_REFRESH);
			break;
		case R.id.action_feedback:
			// A free-text message to the organisers; PersonService sends it for the signed-in user.
			final EditText message = new EditText(mainActivity);
			// The EditText is the dialog's only content. Cancel does nothing, and OK sends
			// whatever text is typed, even empty.
			new AlertDialog.Builder(mainActivity).setTitle(R.string.rating).setView(message)
				.setPositiveButton(R.string.buttonOk, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) {
						// Success comes back as SendFeedbackSuccessEvent, which onFeedbackSent
						// shows as a toast.
						EventBus.getDefault().post(new PersonService.SendFeedbackEvent(globalContents.getAuthenticatedUser(), message.getText().toString()));
					}
				}).setNegativeButton(R.string.buttonCancel, null).show();
			break;
			
		default:
			returnValue = super.onOptionsItemSelected(item);
			break;
		}
		return returnValue;
	}
	
	@Override public void onActivityResult(int requestCode, int resultCode, Intent in) {
		super.onActivityResult(requestCode, resultCode, in);
		
		Log.d("RESULT", "ENTERING");
		
		// The result code is ignored, so a cancelled edit or linkage also reloads the screen. Any
		// other request code does nothing here.
		if (requestCode == Constants.FOR_REFRESH || requestCode == Constants.FOR_LINKEDIN_LINKAGE) {
			Log.d("RESULT", "OK");
			
            Intent intent = new Intent(mainActivity, ProfileActivity.class);
            startActivity(intent);
            
            // Finishing the host after starting a new ProfileActivity rebuilds the profile from
            // scratch instead of refreshing views in place.
            mainActivity.finish();
		}
	}
	
	// Class that update the user in the server
	class UpdateFacebook extends Delegate {
		/**
		 * Sends the Facebook access token to the server as soon as it is built, then saves the
		 * linked person when the server accepts it.
		 */
		private DefAPI api;
		private Person user;
		
		public UpdateFacebook(final String accessToken, final Person user){
			this.api = new DefAPI(this);
			this.user = user;
			// The request goes out in the constructor; requestResults below receives its response.
			user.updateFacebook(accessToken, this.api);
		}
		
		@Override public void requestResults(boolean hasInternet, HttpResponse response, JSONObject object, String urlString) {
			// Dismisses the shared progress dialog for every outcome before the status is checked.
			dialog.dismiss();
			
			if(hasInternet){
				switch (response.getStatusLine().getStatusCode()) {
				case HttpURLConnection.HTTP_OK:
					if(!this.user.getFacebookID().equals("0")){
						// Any linked ID other than "0" replaces the picture with the Graph picture
						// URL at 300x300, before the user is saved.
						this.user.setImage("http://graph.facebook.com/" + this.user.getFacebookID() +  "/picture?width=300&height=300");
					}
					
					// Change the image size for a more full quality
					if(this.user.getImage().contains("https://fbcdn")){
						this.user.setImage(this.user.getImage().replace("/c13.0.50.50", "/c30.0.120.120"));
						this.user.setImage(this.user.getImage().replace("_t.jpg", "_a.jpg"));
					}
					// Saved locally and made the global authenticated user, so later reads of the
					// current user see the linked account.
					this.user.saveToBD(mainActivity);
					GlobalContents.getGlobalContents(mainActivity).setAuthenticatedUser(this.user);
					
					// Updating Fragment
					mainActivity.getSupportFragmentManager().beginTransaction()
								.remove(mainActivity.currentFragment)
								.commit();
					// The old fragment is removed in one transaction and the new one added in
					// another. The new fragment runs its own refresh in onViewCreated.
					mainActivity.currentFragment = new ProfileFragment();
					mainActivity.getSupportFragmentManager().beginTransaction()
								.add(R.id.container, mainActivity.currentFragment)
								.commit();
					
					ToastHelper.make(R.string.toastAccountLinked, mainActivity);
					break;

				// Only HTTP 200 counts as success here; every other status shows the network
				// error.
				default: ToastHelper.make(R.string.toastNetworkError, mainActivity);break;
				}
			} else {
				ToastHelper.make(R.string.toastNetworkError, mainActivity);
			}
		}

		/**
		 * Hands back the DefAPI built in the constructor, the same instance that carries the
		 * updateFacebook request.
		 */
		@Override public DefAPI getAPI() {return this.api;}
		@Override public Context getContext() {return mainActivity;}

		@Override public void bitmapDelegate(Bitmap bm, int position, int flag) {}
	}
}
