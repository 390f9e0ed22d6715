/*
 * Shows the entries of one directory as a tappable list in an AlertDialog and reports what the
 * user picks to registered listeners. The constructor lower-cases the name filters and loads the
 * start directory, falling back to external storage when that directory does not exist.
 * loadFileList sets currentPath and fileList, which createFileDialog reads for the title and the
 * items. Tapping a directory or ".." reloads both and rebuilds the dialog through showDialog.
 * Tapping a file fires fileSelected in open mode; in save mode it puts the file's name in the
 * filename box, and that box's button stores the typed text in newFilename and fires saveSelected
 * with currentPath.
 */
package com.alvodor.youtuze;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileDialog {
	private final Activity activity;
	private EditText input;
	private boolean saveDialog;
	private boolean selectDirectoryOption;
	/**
	 * Set from the filename box just before saveSelected fires, so a save listener can read the
	 * typed name here.
	 */
	public  String newFilename;
	/**
	 * Name of the last file tapped in save mode; it prefills the filename box when the dialog is
	 * rebuilt.
	 */
	private String lastSelectedFile;
	private String fileEndsWith;
	private String fileContains;
	private File currentPath;
	private final String TAG = FileDialog.class.getName();

	public interface FileSelectedListener {
		void fileSelected(File file);
	}
	public interface DirectorySelectedListener {
		void directorySelected(File directory);
	}
	public interface SaveSelectedListener{
		void saveSelected(File directory);
	}
	private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();
	private ListenerList<DirectorySelectedListener> dirListenerList = new ListenerList<DirectorySelectedListener>();
	private ListenerList<SaveSelectedListener> saveListenerList = new ListenerList<SaveSelectedListener>();
	/**
	 * Entry names shown as the dialog's items; the click handler maps a tapped index back to a
	 * name through this array.
	 */
	private String[] fileList;

	public FileDialog(Activity activity, File path, String limitToFileType, String contains, boolean Save)
	{
		this.activity = activity;
		saveDialog = Save;
		setFileEndsWith(limitToFileType);
		setFileContains(contains);
		if (!path.exists()) path = Environment.getExternalStorageDirectory();
		loadFileList(path);
	}

	/**
	 * @return file dialog
	 */
	public Dialog createFileDialog() {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if(saveDialog)
		{
			input = new EditText(activity);
			input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			input.setHint("Filename");
			// A null last name becomes empty, so the box starts blank on the first save dialog.
			if(lastSelectedFile==null) lastSelectedFile="";
			input.setText(lastSelectedFile);
			input.setTextColor(Color.GRAY);
			builder.setView(input);
			builder.setPositiveButton("Save to File", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, currentPath.getPath());
					Log.v(TAG,input.getText().toString());
					newFilename=input.getText().toString();
					fireSaveSelectedEvent(currentPath);
				}
			});
		}
		
		builder.setTitle(currentPath.getPath());
		// AlertDialog.Builder keeps one positive button, so in save mode with this option on, this
		// button replaces Save to File.
		if (selectDirectoryOption){
			builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, currentPath.getPath());
					fireDirectorySelectedEvent(currentPath);

				}
			});
		}
		
		builder.setItems(fileList, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String fileChosen = fileList[which];
				File chosenFile = getChosenFile(fileChosen);
				// Directories, including the parent reached through "..", are not returned as a
				// choice; instead the list is reloaded and the dialog is rebuilt below.
				if (chosenFile.isDirectory()) {
					loadFileList(chosenFile);

				} else 
				{
					// In open mode a file choice ends browsing: listeners get the file and the
					// dialog is not reopened.
					if(!saveDialog)
					{
						fireFileSelectedEvent(chosenFile);
						return;
					}
					else
					{
						lastSelectedFile = fileChosen;
					}
				}
				// Reopen the dialog to show the new directory or the chosen file name
				dialog.cancel();
				dialog.dismiss();
				showDialog();
			}
		});

		dialog = builder.show();
		
		return dialog;

	}

	public void addFileListener(FileDialog.FileSelectedListener listener)
	{
		fileListenerList.add(listener);
	}
	public void addSaveListener(FileDialog.SaveSelectedListener listener)
	{
		saveListenerList.add(listener);
	}

	public void showDialog() {
		createFileDialog().show();
	}
	
	private void fireFileSelectedEvent(final File file)
	{
		fileListenerList.fireEvent(new ListenerList.FireHandler<FileDialog.FileSelectedListener>() {

			@Override
			public void fireEvent(FileSelectedListener listener) {
				listener.fileSelected(file);
			}
		});
	}

	private void fireSaveSelectedEvent(final File file)
	{
		saveListenerList.fireEvent(new ListenerList.FireHandler<SaveSelectedListener>() {

			@Override
			public void fireEvent(SaveSelectedListener listener) {
				listener.saveSelected(file);
			}
		});
	}


	private void fireDirectorySelectedEvent(final File directory) {
		dirListenerList.fireEvent(new ListenerList.FireHandler<DirectorySelectedListener>() {
			@Override
			public void fireEvent(DirectorySelectedListener listener) {
				listener.directorySelected(directory);
			}
		});
	}

	private void loadFileList(File path) 
	{
		this.currentPath = path;
		List<String> r = new ArrayList<String>();
		// A missing path yields an empty item list.
		if (path.exists()) {
			// ".." is offered only when the path has a parent, so the root lists no way up.
			if (path.getParentFile() != null) r.add("..");

			FilenameFilter filter = new FilenameFilter() {
				@Override
				public boolean accept(File dir, String filename)
				{
					File sel = new File(dir, filename);
					if (!sel.canRead()) return false;
					// In directory mode only readable subdirectories are listed.
					if (selectDirectoryOption) return sel.isDirectory();
					else 
					{
						// Names are lower-cased to match the filters, which the setters also
						// lower-case. For example, with an end filter of ".txt", "Notes.TXT"
						// becomes "notes.txt" and passes. A null filter matches nothing, so with
						// both filters null only directories pass.
						boolean endsWith = fileEndsWith != null ? filename.toLowerCase().endsWith(fileEndsWith) : false;
						boolean contains = fileContains != null ? filename.toLowerCase().contains(fileContains) : false;
						endsWith = endsWith || contains;
						return  endsWith || sel.isDirectory();
					}
				}
			};

			// list gives null for a path that can't be listed, such as a file or a system
			// directory reached through "..".
			String[] names = path.list(filter);
			if (names != null) for (String file : names) 
			{
				r.add(file);
			}
		}
		fileList = r.toArray(new String[]{});
	}

	private File getChosenFile(String fileChosen) 
	{
		// ".." maps to the parent of the current path; any other name is resolved inside the
		// current path.
		if (fileChosen.equals("..")) return currentPath.getParentFile();
		else return new File(currentPath, fileChosen);
	}
	
	private void setFileContains(String string) 
	{
		fileContains = string != null ? string.toLowerCase() : string;
	}

	private void setFileEndsWith(String string) 
	{
		fileEndsWith = string != null ? string.toLowerCase() : string;
	}

}
