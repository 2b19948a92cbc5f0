/*
 * Shows a dialog with no title that inflates four buttons and only hands them out. The caller
 * attaches what each button does.
 */
package com.calmevio.droidmaster.actions.junkfinder;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.Button;

import com.calmevio.droidmaster.R;

/***
 * The actions for one junk file: delete it, select the files of its folder,
 * open it, select the files with its extension.
 */
public class FileActionDialog extends Dialog {
	private Button deleteButton;
	private Button sameFolderButton;
	private Button openButton;
	private Button sameExtensionButton;

	public FileActionDialog(Context context) {
		super(context);
	}

	/**
	 * The buttons are looked up only here, and Dialog runs onCreate when the dialog is first shown
	 * or created. Before that, every getter returns null.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView. Once content has been added, the
		// window throws instead of dropping the title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.junk_file_action_dialog);
		deleteButton = (Button) findViewById(R.id.btnDeleteFile);
		sameFolderButton = (Button) findViewById(R.id.btnSelectSameFolder);
		openButton = (Button) findViewById(R.id.btnOpenFile);
		sameExtensionButton = (Button) findViewById(R.id.btnSelectSameExtension);
	}

	public Button getDeleteButton() {
		return deleteButton;
	}

	public Button getSameFolderButton() {
		return sameFolderButton;
	}

	public Button getOpenButton() {
		return openButton;
	}

	public Button getSameExtensionButton() {
		return sameExtensionButton;
	}
}
