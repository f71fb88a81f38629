/*
 * Shows the detection settings screen, saving each control change at once to a private
 * SharedPreferences file named after the package, and starts or stops DetectingService. onCreate
 * requests a native ad and an interstitial behind a loading dialog and binds the views. It then
 * restores each control from stored values and only afterwards attaches that control's listener,
 * so restoring a control does not trigger its save handler at that moment. The "running" flag,
 * flipped by the on/off button, drives both the service intent and the button's look, which
 * updateOnOffText refreshes on every resume. Keys come from PrefKeys except "running" and "claps",
 * which are literal strings here.
 */
package com.raltania.claptofindphone.AppContent;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.formats.j_2;
import com.google.android.gms.ads.k_2;
import com.google.android.gms.ads.l_2;
import com.raltania.claptofindphone.R;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;
import java.util.List;

public class Starter extends Activity {

	private ImageView backButton;
	private CheckBox flashToggle, detectToggle, alarmToggle;
	private SharedPreferences prefs;
	private ImageView openButton;
	private TextView statusText;


	Bundle savedState;
	private SeekBar volumeBar;
	private Spinner ringtoneSpinner;
	private TextView firstLabel, secondLabel, clapsInfo;
	/**
	 * Parallel lists filled by loadRingtones: the name and URI at one index describe the same
	 * ringtone, and the spinner's position indexes both.
	 */
	private List<String> ringtoneNames = new ArrayList<String>();
	private List<Uri> ringtoneUris = new ArrayList<Uri>();
	private LinearLayout list1, list2, list1Below, list2Below;
	private IndicatorSeekBar clapSensitivity;
	private ProgressDialog loadingDialog;
	private boolean pending = false;
	private com.facebook.ads.h_2 interstitialAd;

	/**
	 * Registers each child view of the inflated layout with adView, fills it from nativeAd, hides
	 * views whose source value is null, and calls setNativeAd only after all views are set.
	 */
	private void populateAdView(j_2 nativeAd, UnifiedNativeAdView adView) {
		// Get the video controller for the ad.
		k_2 vc = nativeAd.j();


		vc.a(new k_2.a_2() {
			@Override
			public void d() {
				super.d();

			}
		});

		MediaView mediaView = adView.findViewById(R.id.ad_media);
		ImageView mainImageView = adView.findViewById(R.id.ad_image);

		// When vc.b() is true the media view is used and the static image hidden; otherwise the
		// image view shows the first entry of nativeAd.b(), which needs that list to be non-empty.
		if (vc.b()) {
			adView.setMediaView(mediaView);
			mainImageView.setVisibility(View.GONE);
		} else {
			adView.setImageView(mainImageView);
			mediaView.setVisibility(View.GONE);

			List<com.google.android.gms.ads.formats.b_2.b_3> images = nativeAd.b();
			mainImageView.setImageDrawable(images.get(0).a());
		}

		adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
		adView.setBodyView(adView.findViewById(R.id.ad_body));
		adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
		adView.setIconView(adView.findViewById(R.id.ad_app_icon));
		adView.setPriceView(adView.findViewById(R.id.ad_price));
		adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
		adView.setStoreView(adView.findViewById(R.id.ad_store));
		adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

		((TextView) adView.getHeadlineView()).setText(nativeAd.a());

		((TextView) adView.getBodyView()).setText(nativeAd.c());
		((Button) adView.getCallToActionView()).setText(nativeAd.e());

		// A missing icon uses GONE and collapses its space, while the price, store, rating and
		// advertiser views below use INVISIBLE and keep theirs.
		if (nativeAd.d() == null) {
			adView.getIconView().setVisibility(View.GONE);
		} else {
			((ImageView) adView.getIconView()).setImageDrawable(nativeAd.d().a());

			adView.getIconView().setVisibility(View.VISIBLE);

		}

		if (nativeAd.i() == null) {
			adView.getPriceView().setVisibility(View.INVISIBLE);
		} else {

			adView.getPriceView().setVisibility(View.VISIBLE);

			((TextView) adView.getPriceView()).setText(nativeAd.i());
		}

		if (nativeAd.h() == null) {
			adView.getStoreView().setVisibility(View.INVISIBLE);
		} else {
			adView.getStoreView().setVisibility(View.VISIBLE);

			((TextView) adView.getStoreView()).setText(nativeAd.h());
		}

		if (nativeAd.g() == null) {
			adView.getStarRatingView().setVisibility(View.INVISIBLE);
		} else {
			((RatingBar) adView.getStarRatingView()).setRating(nativeAd.g().floatValue());

			adView.getStarRatingView().setVisibility(View.VISIBLE);

		}

		if (nativeAd.f() == null) {
			adView.getAdvertiserView().setVisibility(View.INVISIBLE);
		} else {

			((TextView) adView.getAdvertiserView()).setText(nativeAd.f());

			adView.getAdvertiserView().setVisibility(View.VISIBLE);

		}



		adView.setNativeAd(nativeAd);
	}

	/**
	 * Asks DetectingService to start by sending "start" in the "action" extra; the stop branch of
	 * RunToggleListener sends "stop" the same way.
	 */
	private void startDetection() {
		Intent intent = new Intent(getApplicationContext(), DetectingService.class);
		intent.putExtra("action", "start");
		startService(intent);
	}

	/**
	 * Reflects the stored "running" flag, not any state read from the service, in the button
	 * background and label; the annotation matches View.setBackground, which needs API 16.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateOnOffText() {
		if (prefs.getBoolean("running", false)) {
			openButton.setBackground(getResources().getDrawable(R.drawable.lll_on));
			statusText.setText("On");
		} else {
			openButton.setBackground(getResources().getDrawable(R.drawable.lll_off));
			statusText.setText("Off");
		}
	}

	/**
	 * Restores the detect checkbox and shows or collapses (GONE) its four dependent views; it is
	 * called before DetectToggleListener is attached, so setChecked here saves nothing.
	 */
	@SuppressLint("WrongConstant")
	private void applyOptionVisibility() {
		if (prefs.getBoolean(PrefKeys.detectKey, PrefKeys.detectEnabled)) {
			detectToggle.setChecked(true);
			firstLabel.setVisibility(View.VISIBLE);
			secondLabel.setVisibility(View.VISIBLE);
			ringtoneSpinner.setVisibility(View.VISIBLE);
			volumeBar.setVisibility(View.VISIBLE);

		} else {
			detectToggle.setChecked(false);
			firstLabel.setVisibility(View.GONE);
			secondLabel.setVisibility(View.GONE);
			ringtoneSpinner.setVisibility(View.GONE);
			volumeBar.setVisibility(View.GONE);
		}

	}
	@Override
	public void onBackPressed() {
		// Returns RESULT_OK to the caller; the back image routes here too.
		setResult(RESULT_OK);
		finish();
	}
	/**
	 * Builds the interstitial from the fb_inter string resource, registers callbacks, then calls
	 * a(); the callbacks dismiss loadingDialog, so onCreate must create the dialog before calling
	 * this.
	 */
	private void loadInterstitialAd() {

		this.interstitialAd = new com.facebook.ads.h_2(this, getString(R.string.fb_inter));
		interstitialAd.a(new com.facebook.ads.k_2() {
			@Override
			public void a(com.facebook.ads.a_2 ad) {
				if (Starter.this.interstitialAd != null) {
					// If interstitialAd.b() is false the callback returns without calling c(),
					// leaving the dialog to the 5000 ms timer in onCreate.
					if (!interstitialAd.b())
						return;
					loadingDialog.dismiss();
					interstitialAd.c();
				}
			}

			@Override
			public void a(com.facebook.ads.a_2 ad, com.facebook.ads.c_2 error) {
				// On error, the dialog is dismissed 2000 ms later through a Handler on the calling
				// thread's looper.
				Log.i("hr", "onError:n " + error.a() + " " + error.b());
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						loadingDialog.dismiss();

					}
				}, 2000);

			}

			@Override
			public void b(com.facebook.ads.a_2 ad) {

			}

			@Override
			public void c(com.facebook.ads.a_2 ad) {
			}

			@Override
			public void d(com.facebook.ads.a_2 ad) {
			}

			@Override
			public void e(com.facebook.ads.a_2 ad) {

			}
		});

		interstitialAd.a();

	}
	@SuppressLint("WrongConstant")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		savedState = savedInstanceState;

		// Every listener below writes to this file with commit(), which saves before returning.
		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);


		setContentView(R.layout.starter);

		LinearLayout adContainer = findViewById(R.id.native_ad_container);
		loadNativeAd(adContainer);
		// The dialog is dismissed after 5000 ms at the latest, or sooner by the interstitial
		// callbacks.
		loadingDialog = new ProgressDialog(this, R.style.FbAdDialogStyle);
		loadingDialog.setMessage("Loading Ads..");
		loadingDialog.show();
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				loadingDialog.dismiss();
			}
		}, 5000);
		loadInterstitialAd();

		backButton = findViewById(R.id.ivback);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		firstLabel = findViewById(R.id.ntd);
		secondLabel = findViewById(R.id.bvrs);
		clapsInfo = findViewById(R.id.clapsinfo);


		ringtoneSpinner = findViewById(R.id.esf);
		clapSensitivity = findViewById(R.id.claps);
		volumeBar = findViewById(R.id.ujy);
		list1 = findViewById(R.id.list1);
		list1Below = findViewById(R.id.list1below);
		list2Below = findViewById(R.id.list2below);
		list1.setOnClickListener(new List1ClickListener(this));
		list2 = findViewById(R.id.list2);
		list2.setOnClickListener(new List2ClickListener(this));
		openButton = findViewById(R.id.open);
		statusText = findViewById(R.id.tvonoff);
		detectToggle = findViewById(R.id.radioButton1);
		alarmToggle = findViewById(R.id.radioButton2);
		flashToggle = findViewById(R.id.radioButton3);
		openButton.setOnClickListener(new RunToggleListener(this));
		applyOptionVisibility();
		detectToggle.setOnCheckedChangeListener(new DetectToggleListener(this));
		// The alarm checkbox is restored, defaulting to alarmEnabled (true), before its listener
		// is attached.
		if (prefs.getBoolean(PrefKeys.alarmKey, PrefKeys.alarmEnabled)) {
			alarmToggle.setChecked(true);
		} else {
			alarmToggle.setChecked(false);
		}
		alarmToggle.setOnCheckedChangeListener(new AlarmToggleListener(this));
		boolean hasCameraFlashFeature = getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
		// Without a camera flash the checkbox is hidden and gets no listener, so the stored
		// flashKey value is never changed from this screen.
		if (hasCameraFlashFeature) {
			if (prefs.getBoolean(PrefKeys.flashKey, PrefKeys.flashEnabled)) {
				flashToggle.setChecked(true);
			} else {
				flashToggle.setChecked(false);
			}
			flashToggle.setOnCheckedChangeListener(new FlashToggleListener(this));
		} else {
			flashToggle.setVisibility(View.INVISIBLE);
		}
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The range runs from 0 to the music stream's maximum, and the stored volume defaults to
		// that maximum: on a device whose maximum is 15, a first run shows 15.
		volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeBar.setProgress(prefs.getInt(PrefKeys.volumeKey, volumeBar.getMax()));
		volumeBar.setOnSeekBarChangeListener(new VolumeChangeListener(this));
		// Ringtones must be loaded before the adapter wraps ringtoneNames; the saved index
		// (default 0) then selects from that list.
		loadRingtones();
		ringtoneSpinner.setAdapter(new ArrayAdapter<String>(this, R.layout.txtview, ringtoneNames));
		ringtoneSpinner.setSelection(prefs.getInt(PrefKeys.ringtoneKey, PrefKeys.ringtoneDefault));
		ringtoneSpinner.setOnItemSelectedListener(new SpinnerSelectListener(this));
		// The stored clap count runs from 1 to 3 and the bar's progress is one less, e.g. a count
		// of 2 gives progress 1 and "Medium sensitive"; other counts leave the label as laid out.
		int clapsCount = prefs.getInt("claps", 1);
		clapSensitivity.setProgress(clapsCount - 1);
		if (clapsCount == 1) {
			clapsInfo.setText("Very sensitive");
		} else if (clapsCount == 2) {
			clapsInfo.setText("Medium sensitive");
		} else if (clapsCount == 3) {
			clapsInfo.setText("Not sensitive");
		}
		clapSensitivity.setOnSeekChangeListener(new IndicatorSeekBar.b_2() {
			@Override
			public void a(IndicatorSeekBar seekBar, int progress, float progressFloat,
			              boolean fromUser) {
				// Each move saves progress + 1 at once, e.g. progress 2 saves 3 and shows "Not
				// sensitive".
				prefs.edit().putInt("claps", progress + 1).commit();
				if (progress + 1 == 1) {
					clapsInfo.setText("Very sensitive");
				} else if (progress + 1 == 2) {
					clapsInfo.setText("Medium sensitive");
				} else if (progress + 1 == 3) {
					clapsInfo.setText("Not sensitive");
				}
			}

			@Override
			public void a(IndicatorSeekBar seekBar) {

			}

			@Override
			public void a(IndicatorSeekBar seekBar, int position) {
			}

			@Override
			public void a(IndicatorSeekBar seekBar, int position,
			              String text, boolean fromUser) {
			}
		});

	}

	@Override
	protected void onResume() {
		// Refreshes the on/off look each time the screen returns; any exception is swallowed.
		try {
			updateOnOffText();
		} catch (Exception e) {
		}
		super.onResume();
	}

	class AlarmToggleListener implements CompoundButton.OnCheckedChangeListener {
		final Starter activity;

		AlarmToggleListener(Starter activity) {
			this.activity = activity;
		}

		public void onCheckedChanged(CompoundButton button,
		                             boolean isChecked) {
			// Saves the alarm choice at once; no view changes.
			this.activity.prefs.edit().putBoolean(PrefKeys.alarmKey, isChecked).commit();
		}
	}

	class DetectToggleListener implements CompoundButton.OnCheckedChangeListener {
		final Starter activity;

		DetectToggleListener(Starter activity) {
			this.activity = activity;
		}

		/**
		 * Saves the detect choice and toggles its four dependent views with VISIBLE/INVISIBLE, so
		 * views hidden here keep their space, unlike the GONE used by applyOptionVisibility at
		 * startup.
		 */
		public void onCheckedChanged(CompoundButton button,
		                             boolean isChecked) {
			this.activity.prefs.edit().putBoolean(PrefKeys.detectKey, isChecked).commit();
			int visibility = isChecked ? View.VISIBLE : View.INVISIBLE;
			this.activity.firstLabel.setVisibility(visibility);
			this.activity.secondLabel.setVisibility(visibility);
			this.activity.ringtoneSpinner.setVisibility(visibility);
			this.activity.volumeBar.setVisibility(visibility);
		}
	}

	class FlashToggleListener implements CompoundButton.OnCheckedChangeListener {
		final Starter activity;

		FlashToggleListener(Starter activity) {
			this.activity = activity;
		}

		/**
		 * Saves the flash choice; attached only when the device reports a camera flash.
		 */
		public void onCheckedChanged(CompoundButton button,
		                             boolean isChecked) {
			this.activity.prefs.edit().putBoolean(PrefKeys.flashKey, isChecked).commit();
		}
	}

	class List1ClickListener implements OnClickListener {
		final Starter activity;
		List1ClickListener(Starter activity) {
			this.activity = activity;
		}

		public void onClick(View view) {
		}
	}

	class List2ClickListener implements OnClickListener {
		final Starter activity;

		List2ClickListener(Starter activity) {
			this.activity = activity;
		}

		public void onClick(View view) {

		}
	}

	/**
	 * Flips the stored "running" flag, then starts or stops DetectingService to match and redraws
	 * the button.
	 */
	class RunToggleListener implements OnClickListener {
		final Starter activity;

		RunToggleListener(Starter activity) {
			this.activity = activity;
		}

		@SuppressLint("WrongConstant")
		public void onClick(View view) {
			try {
				// commit() saves before returning, so the reads below already see the flipped
				// value: false becomes true and starts detection.
				this.activity.prefs.edit().putBoolean("running", (!Starter.this.prefs
						.getBoolean("running", false))).commit();
				Log.v("AAA", "ssA" + Starter.this.prefs.getBoolean("running", false));
				if (Starter.this.prefs.getBoolean("running", false)) {
					Starter.this.startDetection();
				} else {
					// Stop path: sends "stop" in the "action" extra through startService, then
					// asks the system to stop the service with the same intent, then cancels
					// notification id 5.
					Intent intent = new Intent(getApplicationContext(), DetectingService.class);
					intent.putExtra("action", "stop");
					Starter.this.startService(intent);
					Starter.this.stopService(intent);
					try {
						((NotificationManager) Starter.this.getSystemService(Context.NOTIFICATION_SERVICE))
								.cancel(5);
					} catch (Exception ignored) {
					}
				}
				// Runs after either branch so the button reflects the flag just written.
				Starter.this.updateOnOffText();
			} catch (Exception ignored) {
			}
		}
	}

	class SpinnerSelectListener implements AdapterView.OnItemSelectedListener {
		final Starter activity;

		SpinnerSelectListener(Starter activity) {
			this.activity = activity;
		}

		public void onItemSelected(AdapterView<?> parent,
		                           View view, int position, long id) {
			// Stores the selected position, an index into both ringtoneNames and ringtoneUris.
			this.activity.prefs.edit().putInt(PrefKeys.ringtoneKey, position).commit();
		}

		/**
		 * With nothing selected, the spinner and the stored index fall back to the first entry, 0.
		 */
		public void onNothingSelected(AdapterView<?> parent) {
			this.activity.ringtoneSpinner.setSelection(0);
			this.activity.prefs.edit().putInt(PrefKeys.ringtoneKey, 0).commit();
		}
	}

	class VolumeChangeListener implements SeekBar.OnSeekBarChangeListener {
		final Starter activity;

		VolumeChangeListener(Starter activity) {
			this.activity = activity;
		}


		public void onProgressChanged(SeekBar seekBar, int progress,
		                              boolean fromUser) {
			// Saves every progress change, including ones made in code after this listener is
			// attached.
			this.activity.prefs.edit().putInt(PrefKeys.volumeKey, progress).commit();
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	public void loadRingtones() {
		RingtoneManager ringtoneManager = new RingtoneManager(this);
		ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor cursor = ringtoneManager.getCursor();
		while (cursor.moveToNext()) {
			String name = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
			this.ringtoneUris.add(Uri.parse(cursor.getString(RingtoneManager.URI_COLUMN_INDEX)
					+ "/" + cursor.getString(RingtoneManager.ID_COLUMN_INDEX)));
			this.ringtoneNames.add(name);
		}

	}

	/**
	 * Requests a native ad with the admob_native unit id; on success the ad_unit_admob_small
	 * layout is inflated, filled by populateAdView and swapped into layout, while a failure only
	 * logs errorCode and leaves layout unchanged.
	 */
	public void loadNativeAd(final LinearLayout layout) {

		com.google.android.gms.ads.c_2.a_2 builder = new com.google.android.gms.ads.c_2.a_2(this,
				getString(R.string.admob_native));

		builder.a(new j_2.a_2() {

			@Override

			public void a(j_2 nativeAd) {


				UnifiedNativeAdView adView = (UnifiedNativeAdView) getLayoutInflater()
						.inflate(R.layout.ad_unit_admob_small, null);
				populateAdView(nativeAd, adView);
				// Clearing first keeps at most the newest ad view in the container.
				layout.removeAllViews();
				layout.addView(adView);
			}
		});
		l_2 videoOptions = new l_2.a_2().a();
		com.google.android.gms.ads.formats.c_2 adOptions = new com.google.android.gms.ads.formats.c_2
				.a_2().a(videoOptions).a();
		builder.a(adOptions);
		builder.a(new com.google.android.gms.ads.b_2() {
			@Override
			public void a(int errorCode) {
				Log.i("dsityadmobnative", "onAdFailedToLoad: " + errorCode);

			}
		}).a().a(new com.google.android.gms.ads.d_2.a_2().a());

	}

}
