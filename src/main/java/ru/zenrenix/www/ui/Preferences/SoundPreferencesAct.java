/*
 * Shows the sound settings screen, and update turns each stored sound value into a readable
 * summary. Choosing a file goes through the system ringtone picker. startRingtonManager launches
 * it with REQUEST_RINGTON, and onActivityResult hands the outcome to the view stored through
 * setWaiterBrowseFile.
 */
package ru.zenrenix.www.ui.Preferences;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.view.SoundPreferenceView;

/**
 * Диалог настроек звуков
 *
 */
public class SoundPreferencesAct extends CommonPreferencesAct{

	/**
	 * The view waiting for the picker's answer; while it is null, picker results are ignored.
	 */
	private SoundPreferenceView waiterBrowseFile;

	public void setWaiterBrowseFile(SoundPreferenceView waiterBrowseFile) {
		this.waiterBrowseFile = waiterBrowseFile;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.sound_preferences);		
	}

	/**
	 * Ties the picker launch in startRingtonManager to the matching branch in onActivityResult.
	 */
	final private int REQUEST_RINGTON = 102;

	@Override
	protected void update(){
		checkPreferencesSoundWithoutDefault(Preferences.getAlertSound(), "soundAlert");
		checkPreferencesSoundWithoutDefault(Preferences.getLoseLocationSound(), "loseLocationSound");
		checkPreferencesSoundWithoutDefault(Preferences.getNewLocationSound(), "newLocationSound");

		// -1 shows the 'not' text and 0 the 'all' text. Any other value, e.g. 15, is placed
		// between the prefix string and the seconds label.
		if (Preferences.getDisconnectSoundDelay() == -1) {
			findPreference("disconnectSoundDelay").setSummary(R.string.pref_sound_disconnect_summer_not);
		} else {
			if (Preferences.getDisconnectSoundDelay() == 0) {
				findPreference("disconnectSoundDelay").setSummary(getString(R.string.pref_sound_disconnect_summer_all));
			} else {
				findPreference("disconnectSoundDelay").setSummary(getString(R.string.pref_sound_disconnect_summer) + Preferences.getDisconnectSoundDelay() + getString(R.string.s_sec));
			}
		}

		checkPreferencesSound(Preferences.getMessageSound(), "messageSound");
		checkPreferencesSound(Preferences.getOrderSound(), "orderSound");
		checkPreferencesSound(Preferences.getFreeOrderSound(), "freeOrderSound");
		checkPreferencesSound(Preferences.getRefuseSound(), "refuseSound");
		checkPreferencesSound(Preferences.getIntMessageSound(), "intMessageSound");
		checkPreferencesSound(Preferences.getDisconnectSound(), "disconnectSound");

	}

	/**
	 * A "-" shows the off text and an empty string the default-sound text; anything else is shown
	 * as stored.
	 */
	private void checkPreferencesSound(String sound, String key) {
		if(sound.equals("-")){
			findPreference(key).setSummary(R.string.pref_off);
		}else if (sound.equals("")){
			findPreference(key).setSummary(R.string.pref_sound_defaut);
		}else{
			findPreference(key).setSummary(sound);
		}
	}

	/**
	 * Unlike checkPreferencesSound there is no off or default case; an empty value shows the
	 * no-sound text.
	 */
	private void checkPreferencesSoundWithoutDefault(String sound, String key) {
		if(sound.equals("")){
			findPreference(key).setSummary(R.string.pref_sound_not);
		}else{
			findPreference(key).setSummary(sound);
		}
	}

	public void startRingtonManager(){
		// Asks for notification sounds, offers a silent entry and passes no current selection.
		Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, "Choose audio")
				.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
				.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Uri) null);
		startActivityForResult(intent, REQUEST_RINGTON);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);


		// On OK the picked URI is stored as text; the silent entry returns a null URI, which
		// stores an empty string. Any other result for this request restores the view's starting
		// preference.
		if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_RINGTON && waiterBrowseFile != null) {
		    Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
		    if (uri != null) {
		    	waiterBrowseFile.setFile(uri.toString());
		    } else {
		    	waiterBrowseFile.setFile("");
		    }
		} else if (requestCode == REQUEST_RINGTON && waiterBrowseFile != null) {
			waiterBrowseFile.setStartPreference();
		}
	}

	@Override
	protected void setViewControls() {

	}
	/**
	 * Показать диалог настроек
	 * @param context Context
	 * @return boolean
	 */
	static public boolean show(Context context){
		try {
			// No REORDER_TO_FRONT flag is added here; false means no matching activity was found.
			Intent intent = new Intent(context, SoundPreferencesAct.class);
			context.startActivity(intent);
			return true;

		} catch (ActivityNotFoundException e) {
			return false;
		}
	}

}
