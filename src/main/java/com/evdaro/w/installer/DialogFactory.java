/*
 * Builds and refreshes the installer's dialogs, keyed by the integer ids declared below.
 * createDialog constructs a dialog for an id and wires its buttons, and prepareDialog refills its
 * fields from stored settings before it is shown. The entry dialogs turn typed text into one of
 * three things: an install intent for PackInstaller, a browse intent for RssPackBrowser, or a file
 * path under external storage. The advanced dialog writes its fields back through Util. It shares
 * the static uaprof suggestion list with prepareDialog, which must load that list before the OK
 * handler appends to it.
 */
package com.evdaro.w.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdaro.id.logger.Logger;
import com.evdaro.w.installer.dev.DeveloperPermissions;
import com.evdaro.w.installer.util.Util;

import java.io.File;
import java.util.ArrayList;

public class DialogFactory {
	private static Logger log = Logger.getLogger(PackInstaller.class);

	/**
	 * Dialog ids passed to createDialog and prepareDialog; an id that matches none of them makes
	 * createDialog return null.
	 */
	public final static int DIALOG_ENTER_FILE_NAME = 0;
	public final static int DIALOG_ENTER_URL = 1;
	public final static int DIALOG_ADVANCED = 2;
	public final static int DIALOG_PACK_LIMIT_EXCEEDED = 4;
	public final static int DIALOG_PACK_LIMIT= 5;
	
	public final static int DIALOG_NO_NETWORK =6;
	public final static int DIALOG_NETWORK_CONNECTED_NO_INTERNET = 7;
	public final static int DIALOG_USE_MOBILE_NETWORK = 8;


	/**
	 * Returns a new dialog for id, or null for an unknown id. The context must be an Activity for
	 * the advanced dialog and for the config: shortcut, because both cast it.
	 */
	public static Dialog createDialog(final Context context, int id) {
		Dialog retVal = null;
		final AlertDialog d;

		switch (id) {

		case DIALOG_ENTER_FILE_NAME:
			View entryView = LayoutInflater.from(context).inflate(
					R.layout.file_name_entry, null);
			d = new AlertDialog.Builder(context).setView(entryView).setTitle(
					R.string.install_from_sd).setPositiveButton(
					android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int whichButton) {
							TextView textEntry = (TextView) ((Dialog) d)
									.findViewById(R.id.text_entry);
							// The typed name is taken relative to external storage, so packs/a.spk
							// becomes the external storage path plus /packs/a.spk. A missing file
							// only shows a toast, and the dialog still closes because this is the
							// builder's own button handler.
							String fn = Environment
									.getExternalStorageDirectory().getPath()
									+ File.separator
									+ textEntry.getText().toString();
							File f = new File(fn);
							if (!f.exists()) {
								Toast.makeText(context,
										R.string.file_not_found,
										Toast.LENGTH_SHORT).show();
							} else {
								Intent i = new Intent(
										"com.evdaro.ACTION_INSTALL_FROM_FILE",
										Uri.parse("file://"
												+ f.getAbsolutePath()));
								// CLEAR_TOP brings a PackInstaller already in the task to the top
								// and closes the activities above it, instead of stacking another
								// copy.
								i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								i.putExtra("packName", context
										.getString(R.string.pack_on_sd));
								i.setClass(context, PackInstaller.class);
								context.startActivity(i);
							}
						}
					}).setNegativeButton(android.R.string.cancel, null).create();

			retVal = d;
			break;

		case DIALOG_ENTER_URL:
			final View urlEntryView = LayoutInflater.from(context).inflate(
					R.layout.url_entry, null);
			TextView urlEntry = (TextView) urlEntryView
					.findViewById(R.id.text_entry);
			// This prefilled scheme is overwritten by prepareDialog in developer mode.
			urlEntry.setText("http://");

			// The real click handling is installed in onShow so the dialog
			// can stay open on invalid input
			d = new AlertDialog.Builder(context).setView(urlEntryView)
					.setTitle(R.string.install_from_url).setPositiveButton(
							android.R.string.ok,
							new DialogInterface.OnClickListener() {
								// Empty; registering it makes the builder create the positive
								// button that onShow later rewires.
								public void onClick(DialogInterface d,
										int since) {
								}
							}).setNegativeButton(android.R.string.cancel,
							null).create();
			d.setOnShowListener(new DialogInterface.OnShowListener() {

				public void onShow(DialogInterface dialog) {
					Button b = d
							.getButton(AlertDialog.BUTTON_POSITIVE);
					// Replacing the button's own listener stops the automatic dismiss. Every
					// accepted branch below therefore calls d.dismiss() itself, and rejected input
					// leaves the dialog open with a toast.
					b.setOnClickListener(new View.OnClickListener() {

						public void onClick(View view) {
							TextView urlEntry = (TextView) urlEntryView
									.findViewById(R.id.text_entry);
							// The text is trimmed, so surrounding spaces neither count as content
							// nor break the scheme, suffix and config: checks.
							String url = urlEntry.getText().toString().trim();
							if (url.length() == 0) { // Must have some text
								Toast.makeText(context, R.string.invalid_url,
										Toast.LENGTH_SHORT).show();
							} else if (url.toLowerCase().startsWith("http://")
									|| url.toLowerCase().startsWith("https://")) { // If
								// we
								// have
								// an
								// URL
								// we
								// want
								// to
								// figure
								// out
								// what
								// it
								// refers
								// to

								TextView usernameView = (TextView) d
										.findViewById(R.id.username_entry);
								String username = usernameView.getText()
										.toString();
								TextView passwordView = (TextView) d
										.findViewById(R.id.password_entry);
								String password = passwordView.getText()
										.toString();
								Intent i;
								if (url.toLowerCase().endsWith(".spk")) {
									// Install the pack directly
									i = new Intent(context, PackInstaller.class);
									i.setAction("com.evdaro.ACTION_INSTALL_FROM_URL");
									i.setData(Uri.parse(url));
									i.putExtra("packName", context
											.getString(R.string.install_from_url));
									i.putExtra("userid", username);
									i.putExtra("password", password);
									i.putExtra("skipTc", true);
								} else {
									// Assume it's an RSS feed, and bring up the
									// browser
									i = new Intent(context,
											RssPackBrowser.class);
									i.setData(Uri.parse(url));
									// The browser gets credentials only when a username was typed,
									// whereas the direct install path always passes both, even
									// when empty.
									if (username.length() > 0) {
										i.putExtra("username", username);
										i.putExtra("password", password);
									}
								}
								context.startActivity(i);
								d.dismiss();
							} else if ("config:".equals(url)) {
								((Activity) context).showDialog(DIALOG_ADVANCED);
								d.dismiss();
							} else { // Not a URL, so we'll try as if it were a
								// file
								String fn = Environment
										.getExternalStorageDirectory()
										.getPath()
										+ File.separator + url;
								// This resolves the path the same way as the file-name dialog, but
								// a missing file keeps this dialog open with the invalid-URL
								// message.
								File f = new File(fn);
								if (!f.exists()) {
									Toast.makeText(context,
											R.string.invalid_url,
											Toast.LENGTH_SHORT).show();
								} else {
									Intent i = new Intent(
											"com.evdaro.ACTION_INSTALL_FROM_FILE",
											Uri.parse("file://"
													+ f.getAbsolutePath()));
									i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									i.putExtra("packName", context
											.getString(R.string.pack_on_sd));
									i.setClass(context, PackInstaller.class);
									context.startActivity(i);
									d.dismiss();
								}
							}
						}
					});
				}
			});
			retVal = d;
			break;

		case DIALOG_ADVANCED:
			View advancedView = LayoutInflater.from(context).inflate(
					R.layout.dialog_advanced, null);
			retVal = new AlertDialog.Builder(context).setView(advancedView)
					.setTitle(context.getText(R.string.advanced_settings))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface d,
										int which) {
									Dialog dial = (Dialog) d;

									// Save our base url
									TextView baseUrlView = (TextView) dial
											.findViewById(R.id.entry_base_url);
									String baseUrl = baseUrlView.getText()
											.toString();
									Util.setStoredContentBaseUrl(context,
											baseUrl);

									// Save our meta base url
									TextView metaBaseUrlView = (TextView) dial
											.findViewById(R.id.entry_meta_base_url);
									String metaUrl = metaBaseUrlView.getText()
											.toString();
									Util.setStoredMetaBaseUrl(context, metaUrl);

									// Save our uaprof
									TextView uaProfView = (TextView) dial
											.findViewById(R.id.entry_uaprof);
									String uaProf = uaProfView.getText()
											.toString().trim();
									// Only a non-empty value not already in the list is added and
									// persisted, so the suggestions stay free of duplicates. The
									// stored uaprof itself is updated even when it is blank.
									if (uaProf.length() > 0
											&& !sUaProfSuggestions
													.contains(uaProf)) {
										sUaProfSuggestions.add(uaProf);
										Util.saveUaProfSuggestions(sUaProfSuggestions);
									}
									Util.setStoredUaProf(context, uaProf);

									// Save our folder id
									TextView folderIdView = (TextView) dial
											.findViewById(R.id.entry_folder_id);
									String folderId = folderIdView.getText()
											.toString();
									Util.setStoredFolderId(context, folderId);

									CheckBox cb = (CheckBox) dial.findViewById(R.id.checkbox_use_proxy);
									Util.setUsingMag(cb.isChecked());

									/*
									 * Restart the activity so the advanced
									 * settings take effect.
									 */
									Activity a = (Activity) context;
									a.finish();
									a.startActivity(a.getIntent());
								}
							}).setNegativeButton(android.R.string.cancel, null)
					.create();
			break;

		case DIALOG_PACK_LIMIT_EXCEEDED:
			retVal = new AlertDialog.Builder(context).setMessage(
					R.string.msg_too_many_packs).setPositiveButton(
					R.string.uninstall_options,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int whichButton) {
							Intent i = new Intent(context,
									ManagePacksActivity.class);
							context.startActivity(i);
						}
					}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int whichButton) {
							// Cancel button clicked; do nothing
						}
					}).create();
			break;
		
		// All three network-status dialogs show the same network_problem message and open the
		// system settings screen; none of them has a cancel button.
		case DIALOG_NO_NETWORK:
			retVal =new AlertDialog.Builder(context)
			.setMessage(R.string.network_problem)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
					context.startActivity(i);
				}
			}).create();
			break;
			
		case DIALOG_NETWORK_CONNECTED_NO_INTERNET:
			retVal =new AlertDialog.Builder(context)
			.setMessage(R.string.network_problem)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
					context.startActivity(i);
				}
			}).create();
			break;
			
		case DIALOG_USE_MOBILE_NETWORK:
			retVal =new AlertDialog.Builder(context)
			.setMessage(R.string.network_problem)
			.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(new Intent(Settings.ACTION_SETTINGS));
					context.startActivity(i);
				}
			}).create();
			break;

		default:
			retVal = null;
		}

		return retVal;
	}

	/**
	 * Uaprof suggestions shared by both methods. The list is null until prepareDialog first
	 * handles the advanced dialog and is reused after that.
	 */
	static ArrayList<String> sUaProfSuggestions = null;

	/**
	 * Refreshes a dialog before it is shown; dialogs other than the entry-URL and advanced ones
	 * are left unchanged.
	 */
	public static void prepareDialog(final Context context, int id,
			Dialog dialog) {
		switch (id) {
		case DIALOG_ENTER_URL:
			try {
				DeveloperPermissions dp = new DeveloperPermissions(context);
				if (dp.isDeveloperModeEnabled()) {
					EditText urlEntry = (EditText) dialog
							.findViewById(R.id.text_entry);
					urlEntry.setText(dp.getDefaultURL());
					urlEntry.setEnabled(dp.isAllowedEditURL());
				}
			} catch (Throwable ex) {
				log.w("Problem loading ADP values", ex);
			}
			break;

		case DIALOG_ADVANCED:
			// Load the current use-proxy setting
			CheckBox cb = (CheckBox) dialog.findViewById(R.id.checkbox_use_proxy);
			cb.setChecked(Util.isUsingMag());

			// Each base-url field offers one built-in suggestion from resources alongside its
			// stored value.
			String[] psiUrls = { context.getString(R.string.base_psi_url_prod) };

			// Load the current base url
			AutoCompleteTextView baseUrlEdit = (AutoCompleteTextView) dialog
					.findViewById(R.id.entry_base_url);
			baseUrlEdit.setText(Util.getStoredContentBaseUrl(context));
			baseUrlEdit
					.setAdapter(new ArrayAdapter<String>(
							context,
							com.evdaro.w.installer.R.layout.autocomplete_item,
							psiUrls));
			baseUrlEdit.setThreshold(0);

			String[] metaUrls = { context.getString(R.string.base_ria_url_prod) };

			// Load the current meta base url
			AutoCompleteTextView metaBaseUrlEdit = (AutoCompleteTextView) dialog
					.findViewById(R.id.entry_meta_base_url);
			metaBaseUrlEdit.setText(Util.getStoredMetaBaseUrl(context));
			metaBaseUrlEdit.setAdapter(new ArrayAdapter<String>(context,
					com.evdaro.w.installer.R.layout.autocomplete_item, metaUrls));
			metaBaseUrlEdit.setThreshold(0);

			// The list is loaded once. Later additions from the OK handler go into this same list,
			// which the next adapter is built from.
			if (null == sUaProfSuggestions) {
				sUaProfSuggestions = Util.loadUaProfSuggestions();
			}

			// Load uaprof suggestions
			AutoCompleteTextView uaProfEdit = (AutoCompleteTextView) dialog
					.findViewById(R.id.entry_uaprof);
			uaProfEdit.setAdapter(new ArrayAdapter<String>(context,
					com.evdaro.w.installer.R.layout.autocomplete_item,
					sUaProfSuggestions));

			// Load the current uaprof
			uaProfEdit.setText(Util.getStoredUaProf(context));
			uaProfEdit.setThreshold(0);

			// Load the current folderId
			String folderId = Util.getStoredFolderId(context);
			AutoCompleteTextView folderIdEdit = (AutoCompleteTextView) dialog
					.findViewById(R.id.entry_folder_id);
			folderIdEdit.setText(folderId);
			// Suggests the literal Main alongside the currently stored folder id.
			String[] options = { "Main", folderId };
			folderIdEdit.setAdapter(new ArrayAdapter<String>(context,
					com.evdaro.w.installer.R.layout.autocomplete_item, options));
			folderIdEdit.setThreshold(0);
			break;
		}

	}

}
