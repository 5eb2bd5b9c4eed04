/*
 * Lets the user browse external storage from its root and pick an .xml file, whose absolute path
 * goes back to the caller under the "PATH" extra. openDirectory sets currentDir, loadEntries
 * rebuilds the shared entries list, and initList attaches a fresh adapter and click handler that
 * read that same list. Picking a directory or the ".." row reopens the browser there. Picking a
 * file ends the activity with RESULT_OK. Rows whose names match the backup folder name or backup
 * file prefix from string resources are highlighted.
 */
package com.solverel.mygpssecrets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

//-----------------
// Select backup files, return full path
//-----------------
public class FileChooserActivity extends Activity {

	/**
	 * up marks the ".." row that leads to the parent directory.
	 */
	private enum FileType { file,directory,up};

	/**
	 * path holds the absolute path to open or return; for an up row it is the parent directory.
	 */
	class FileEntry{
		String name;
		String path;
		FileType type;
	}
	private ArrayList<FileEntry> entries = new ArrayList<FileChooserActivity.FileEntry>();

	private TextView dirText;
	private String currentDir = "";
	/**
	 * Read once, when the activity object is built; it is the first directory shown.
	 */
	private final String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * Both are loaded in onCreate before the first openDirectory, because getView compares every
	 * row against them.
	 */
	private String backupPrefix;
	private String backupDir;

	//********************************************************************************
	//***** Load directory entries
	//********************************************************************************
	private void loadEntries(){
		dirText.setText(currentDir);
		if (entries.size()>0){
			entries.clear();
		}
		//** Up directory
		if (currentDir.lastIndexOf("/")>0){
			FileEntry fe=new FileEntry();
			fe.path=currentDir.substring(0, currentDir.lastIndexOf("/"));
			fe.type=FileType.up;
			fe.name="..";
			entries.add(fe);
		}

		//** List directory
		File []files=new File(currentDir).listFiles();
		if (files!=null){
			// File sorting compares whole pathnames, so directories and files are interleaved
			// alphabetically rather than grouped.
			Arrays.sort(files);
			for (File f:files){
				// && binds tighter than ||, so an entry must be readable and either a directory or
				// a file ending in ".xml"; the extension match is case-sensitive.
				if (f.canRead() && (f.isDirectory()||f.isFile() && f.getName().endsWith(".xml"))){
					FileEntry fe=new FileEntry();
					fe.name=f.getName();
					fe.path=f.getAbsolutePath();
					if (f.isDirectory()){
						fe.type=FileType.directory;
					}
					else{
						fe.type=FileType.file;
					}
					entries.add(fe);
				}
			}
		}
	}
	//********************************************************************************
	//***** Change current dir
	//********************************************************************************
	private void openDirectory(String newDir){
		currentDir=newDir;
		loadEntries();
		initList();
	}

	//********************************************************************************
	//***** Display file list
	//********************************************************************************
	private void initList(){
		ListView listView=(ListView)findViewById(R.id.listView);
		// A new adapter is set after each reload so the list shows the rebuilt entries.
		listView.setAdapter(new FileAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int pos, long id) {
				// pos indexes the same entries list the adapter displays, so the clicked row and
				// the entry match.
				FileEntry fe=entries.get(pos);
				if (fe.type==FileType.directory){
					openDirectory(fe.path);
				}
				else if (fe.type==FileType.up){
					openDirectory(fe.path);
				}
				else{
					returnSelectedPath(fe.path);
				}
			}
		});
	}

	//********************************************************************************
	//***** Return full path of selected file
	//********************************************************************************
	private void returnSelectedPath(String path){
		Intent returnIntent = new Intent();
		// The caller must read the chosen path from the "PATH" key of the result intent.
		returnIntent.putExtra("PATH",path);
		setResult(RESULT_OK,returnIntent);     
		finish();
	}
	//********************************************************************************
	//* L I S T    A D A P T E R
	//********************************************************************************
	class FileAdapter extends BaseAdapter{
		private LayoutInflater inflater=null;

		//*********************************************************
		public FileAdapter(){
			inflater=(LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		}
		//***************************************************************
		@Override
		public int getCount() {
			return entries.size();
		}
		//***************************************************************
		@Override
		public Object getItem(int pos) {
			return entries.get(pos);
		}
		//***************************************************************
		@Override
		public long getItemId(int pos) {
			return pos;
		}


		//***************************************************************
		// One row in file list
		//***************************************************************
		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			// A new row is inflated on every call; the recycled view passed in is not reused.
			View vi=inflater.inflate(R.layout.list_storage_file, null);
			TextView text = (TextView)vi.findViewById(R.id.tName);
			ImageView icon=(ImageView)vi.findViewById(R.id.im1);
			FileEntry fe=entries.get(pos);
			switch(fe.type){
			case directory:
				icon.setImageResource(R.drawable.file_dir);
				// Only the bare folder name is compared, so a folder with that name in any
				// directory is highlighted with the semi-transparent ARGB colour also used for
				// backup files.
				if (fe.name.equals(backupDir)){
					vi.setBackgroundColor(0x88aaffaa);
				}
				break;
			case file:
				icon.setImageResource(R.drawable.file_file);
				if (fe.name.startsWith(backupPrefix) && fe.name.endsWith(".xml")){
					vi.setBackgroundColor(0x88aaffaa);
				}
				break;
			case up:
				icon.setImageResource(R.drawable.file_up);
				break;
			}
			text.setText(fe.name);
			return vi;
		}
	}




	//***************************************************************
	// M O U S E
	//***************************************************************
	public void myInteraction(View v) {
		switch (v.getId()) {
		case R.id.iBack:
			super.finish();
			break;
		}
	}
	//***************************************************************
	// M A I N
	//***************************************************************
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_chooser);
		dirText=(TextView)findViewById(R.id.tCurDir);
		backupPrefix=getString(R.string.backup_prefix);
		backupDir=getString(R.string.backup_dir);
		// Browsing starts at the external storage root, which also loads and shows its entries.
		openDirectory(rootDir);
	}


}
