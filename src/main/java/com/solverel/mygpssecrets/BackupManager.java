/*
 * Exports every row of the spot table to a timestamped XML file on external storage and reads such
 * a file back into the table. In backup, the photo of each spot is taken from the app-private
 * image file and embedded as base64 text. In FULL mode, the original photo file is also copied
 * next to the XML. In restore, the whole file is parsed into SpotData objects before any insert,
 * then the spots are inserted with new ids. Each embedded photo is then written back under the new
 * id.
 */
package com.solverel.mygpssecrets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/***
 * Backup and restore of xml
 * 
 * 
 */
public class BackupManager {

	/**
	 * Used for string resources, the app-private file area, external paths and opening
	 * SpotDbHelper.
	 */
	private final Context context;

	/**
	 * Stored in the root "backup" attribute. Only FULL copies photo files beside the XML, and only
	 * FULL makes restore look for them there.
	 */
	enum BackupMode {NORMAL, FULL};

	BackupManager(Context context){
		this.context = context;
	}

	/**
	 * Holds one parsed spot element. The defaults equal the values that backup leaves out
	 * (category 0, group 1, origin 0, empty dates and description), so an omitted tag restores the
	 * same value.
	 */
	private class SpotData{
		int spotId = 0;
		double latitude = 0.0;
		double longitude = 0.0;
		int altitude = 0;
		double accuracy = 0.0;
		byte categoryId = 0;
		String title = "";
		String description = "";
		String createdDate = "";
		String lastUpdated = "";
		String photoPath = "";
		String photoData = "";
		byte originId = 0;
		int groupId = 1;
	};

	/**
	 * Load photo from base64 to file internal space
	 * 
	 * @param s spot holding the id and the base64 photo data
	 */
	private void writePhotoFile(SpotData s){
		// Any failure is swallowed, so a spot can be restored without its image file. The file
		// name comes from the new spotId that restore assigns before calling this.
		try{
			FileOutputStream fos = context.openFileOutput(SpotUtils.imageFileName(s.spotId), Context.MODE_PRIVATE);
			fos.write(Base64.decode(s.photoData, Base64.DEFAULT));
			fos.flush();
			fos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Copy a photo file from a path
	 * @param photoPath
	 * @throws IOException 
	 */
	private void copyPhotoTo(String photoPath, String targetDir) throws IOException{

		//Obtaining real path
		String realPath = SpotUtils.getRealPathFromUri(context, Uri.parse(photoPath));
		// An empty real path means the URI could not be resolved, so the stored string is used as
		// is; for a plain file path, getPath returns that path.
		Uri uri = (realPath.equals(""))? Uri.parse(photoPath) : Uri.parse(realPath);		 

		File f = new File(uri.getPath());
		// A missing source file is skipped without error, so the backup still succeeds without the
		// copy.
		if(f.exists()){
			String fileName = f.getName();
			File dest = new File(targetDir + "/" + fileName);
			// createNewFile does nothing if the file exists; the FileOutputStream below truncates
			// it, so an older copy with the same name is overwritten.
			dest.createNewFile();
			FileInputStream src = new FileInputStream(f);
			FileOutputStream dst = new FileOutputStream(dest);
			FileChannel srcChannel = src.getChannel();
			FileChannel dstChannel = dst.getChannel();
			// Copies the full source length in one transfer; any IOException goes to backup, which
			// then reports failure.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
			src.close();
			dst.close();
		}

	}

	private boolean isExternalStorageMounted(){
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount returns false.
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			return true;
		}
		return false;
	}


	/**
	 * Read the binary data and send them as base64
	 * 
	 * @param fileName
	 * @return String
	 */
	private String readFileAsBase64(String fileName){
		// Returns "" on a missing file or any read error; backup treats "" as "no photo data".
		String s = "";
		// Resolves in the same private files folder that openFileOutput writes to in
		// writePhotoFile.
		File f = context.getFileStreamPath(fileName);
		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
			// The buffer is sized to the whole file, so a single read is expected to fill it.
			byte[] data = new byte[(int)f.length()];
			fis.read(data);
			fis.close();
			s = Base64.encodeToString(data, Base64.DEFAULT);
		} catch (Exception e) {
		}
		return s;
	}


	/**
	 * Resolve the path of a mini photo (scenario FULL), assuming that the
	 * photo(s) are extracted in the same folder as the current backup
	 * @param curBackupPath path of the backup file
	 * @param imagePath original photo path
	 * @return the photo path next to the backup if it exists, else imagePath
	 */
	private String resolvePhotoPath(String curBackupPath, String imagePath){
		File f = new File (curBackupPath);
		String srcDir = f.getParent();
		f = new File(imagePath);
		// Keeps only the photo's file name and puts it under the backup's folder. For example,
		// backup /x/b.xml and photo /y/p.jpg give /x/p.jpg, which is used only if that file
		// exists.
		f = new File(srcDir, f.getName());
		if(f.exists()){
			imagePath = f.getAbsolutePath();
		}
		return imagePath;
	}

	/**
	 * Backup of all spots to an xml file in the external storage
	 * @return result message
	 */
	String backup(BackupMode mode){
		String msg = "";
		if(isExternalStorageMounted()){
			// Spaces and colons in the formatted timestamp become underscores so the value can be
			// used in a file name.
			String day = SpotUtils.formatStorageDate(null).replace(" ", "_").replace(":", "_");
			String fileDir = context.getString(R.string.backup_dir);
			String filePrefix = context.getString(R.string.backup_prefix);
			String fileName = filePrefix + day + ".xml";
			String targetDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileDir;
			try {
				File root = new File(targetDir);
				root.mkdirs();
				File file = new File(root, fileName);		
				// A backup with the same timestamp is replaced rather than appended to.
				if(file.exists()){
					file.delete();
				}
				file.createNewFile();

				FileOutputStream fos = new FileOutputStream(file);

				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(fos, "UTF-8");

				serializer.startDocument(null, null);
				serializer.startTag(null, "spots");
				if(mode == BackupMode.FULL){
					serializer.attribute(null, "backup", "full");
				}
				else{
					serializer.attribute(null, "backup", "normal");
				}
				SpotDbHelper dbh = new SpotDbHelper(context);
				SQLiteDatabase db = dbh.getReadableDatabase();
				// Column indexes used below: 0 id, 1 lat, 2 lng, 3 alt, 4 dtCreated, 5 dtLastUpd,
				// 6 title, 7 desc, 8 photo, 9 cat_id, 10 origin_id, 11 acc, 12 group_id.
				String q = "SELECT spot_id, lat, lng, alt, dtCreated, dtLastUpd, title, desc, photo, cat_id, origin_id, acc, group_id ";
				q += "FROM spot ";
				Cursor c = db.rawQuery(q, null);
				if(c != null){					
					if(c.moveToFirst()){
						do{
							serializer.startTag(null, "spot");
							int spotId = c.getInt(0);
							// The old id is written but restore does not use it for insert; it
							// only feeds the photo file name until insert replaces it.
							serializer.startTag(null, "id").text(String.valueOf(spotId)).endTag(null, "id");
							serializer.startTag(null, "lat").text(String.valueOf(c.getDouble(1))).endTag(null, "lat");
							serializer.startTag(null, "lng").text(String.valueOf(c.getDouble(2))).endTag(null, "lng");
							serializer.startTag(null, "alt").text(String.valueOf(c.getInt(3))).endTag(null, "alt");
							serializer.startTag(null, "acc").text(String.valueOf(c.getFloat(11))).endTag(null, "acc");
							serializer.startTag(null, "title").text(c.getString(6)).endTag(null, "title");
							serializer.startTag(null, "dtCreated").text(c.getString(4)).endTag(null, "dtCreated");

							//Optional fields
							if(c.getInt(9) != 0){
								//Only written if not unclassified
								serializer.startTag(null, "cat_id").text(String.valueOf(c.getInt(9))).endTag(null, "cat_id");
							}
							// Omitting group 1 is lossless because SpotData.groupId defaults to 1
							// on restore.
							if(c.getInt(12) != 1){
								//Group with id=1 is the default one: no need to specify it
								serializer.startTag(null, "group_id").text(String.valueOf(c.getInt(12))).endTag(null, "group_id");
							}
							// Origin 0 is omitted and restores as 0 through the SpotData default.
							if(c.getInt(10) != 0){
								serializer.startTag(null, "origin_id").text(String.valueOf(c.getInt(10))).endTag(null, "origin_id");
							}
							// The null check comes before equals, so a null column is handled like
							// an empty one.
							if(c.getString(5) != null && !c.getString(5).equals("")){
								//Only if modified
								serializer.startTag(null, "dtLastUpd").text(c.getString(5)).endTag(null, "dtLastUpd");
							}
							if(c.getString(7) != null && !c.getString(7).equals("")){
								//Only if not empty
								serializer.startTag(null, "desc").text(c.getString(7)).endTag(null, "desc");
							}

							//If the photo is defined, its binary data are sent as base64
							if(c.getString(8) != null){
								String photoUri = c.getString(8);
								if(!photoUri.equals("")){
									//Write photo name tag
									serializer.startTag(null, "photo").text(photoUri).endTag(null, "photo");

									//Read photo data
									String photoFile = SpotUtils.imageFileName(spotId);							
									// The image is looked up by spot id in private storage, not
									// through the stored photo URI.
									String pdata = readFileAsBase64(photoFile);
									if(!pdata.equals("")){
										// Base64 text is wrapped in CDATA; restore reads it back
										// with nextText.
										serializer.startTag(null, "pdata").cdsect(pdata);
										serializer.endTag(null, "pdata");										
									}
									if(mode == BackupMode.FULL){
										// An exception here aborts the whole backup and reports
										// backup_pbl.
										copyPhotoTo(photoUri, targetDir);
									}
								}								
							}				
							serializer.endTag(null, "spot");
						} while (c.moveToNext());

					}
					c.close();
				}

				db.close();
				dbh.close();
				serializer.endTag(null, "spots");
				serializer.flush();
				fos.close();
				// The success message ends with the full path of the written file.
				msg = context.getString(R.string.backup_ok) + "\n"+ context.getString(R.string.backup_info) + targetDir + "/" + fileName;
			} catch (Exception e) {
				// Any I/O, database or serializer error gives this one message.
				msg = context.getString(R.string.backup_pbl);				
			}
		}
		else{
			// Reported when external storage is not mounted read-write; nothing is written.
			msg = context.getString(R.string.resto_no_storage);
		}
		return msg;
	}



	/**
	 * Restore spots from an xml backup file
	 * @throws IOException 
	 * 
	 */
	String restore(String filePath) throws IOException{
		String msg = "";

		File f = new File(filePath);
		// A missing file gives the same message as a parse failure.
		if(f.exists()){
			FileInputStream fis = null;
			try {
				//Single-byte read() is stubbed to always return 0
				fis = new FileInputStream(f){					
					@Override
					public int read() {
						return 0;
					}
				};
				BackupMode mode = BackupMode.NORMAL;

				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(fis, "UTF-8");
				int event = parser.getEventType();
				// Stays null until a spots tag is seen; if none appears, restore reports
				// resto_empty.
				ArrayList<SpotData>list = null;
				SpotData cur = null;
				String name;
				while(event != XmlPullParser.END_DOCUMENT){
					name = parser.getName();
					switch(event){
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// The spots tag is checked before spot; "spot" does not end with "spots",
						// so the branches don't overlap.
						if(name.endsWith("spots")){
							//Start of list: starts array !
							list = new ArrayList<SpotData>();
							String backupType = parser.getAttributeValue(null, "backup");
							// A missing backup attribute makes backupType null, which throws here
							// and ends in resto_failed.
							mode = backupType.equals("full")? BackupMode.FULL : BackupMode.NORMAL;
						}
						else if(name.equals("spot")){
							//Start of object: create one !
							cur = new SpotData();
						}
						else if(name.equals("id")){
							// nextText moves the parser to the matching end tag. A non-numeric
							// value throws before any insert, so a bad file adds nothing. A field
							// tag before any spot tag throws on the null cur.
							cur.spotId = Integer.valueOf(parser.nextText());
						}
						else if(name.equals("lat")){
							cur.latitude = Double.valueOf(parser.nextText());
						}
						else if(name.equals("lng")){
							cur.longitude = Double.valueOf(parser.nextText());
						}
						else if(name.equals("acc")){
							cur.accuracy = Double.valueOf(parser.nextText());
						}
						else if(name.equals("alt")){
							cur.altitude = Integer.valueOf(parser.nextText());
						}
						else if(name.equals("dtCreated")){
							cur.createdDate = parser.nextText();
						}	
						else if(name.equals("dtLastUpd")){
							cur.lastUpdated = parser.nextText();
						}
						else if(name.equals("title")){
							cur.title = parser.nextText();
						}
						else if(name.equals("desc")){
							cur.description = parser.nextText();
						}
						else if(name.equals("photo")){
							cur.photoPath = parser.nextText();
						}
						else if(name.equals("pdata")){
							cur.photoData = parser.nextText();
						}
						else if(name.equals("cat_id")){
							// Byte.valueOf accepts only -128 to 127; a larger value fails the
							// whole restore.
							cur.categoryId = Byte.valueOf(parser.nextText());
						}
						else if(name.equals("group_id")){
							cur.groupId = Integer.valueOf(parser.nextText());
						}
						else if(name.equals("origin_id")){
							cur.originId = Byte.valueOf(parser.nextText());
						}
						break;

					case XmlPullParser.END_TAG:
						// Only a closing spot tag adds cur, so a spot cut off at the end of the
						// file is dropped.
						if(name.equals("spot")){
							//End of object: add it to list !
							list.add(cur);
						}
						break;
					}
					//To the next event
					event = parser.next();
				}
				if(list != null){
					int ndx, nItems = list.size();
					// One ContentValues is reused; clear stops the optional dtLastUpd of one spot
					// from carrying over to the next.
					ContentValues cv = new ContentValues();
					SpotDbHelper dbh = new SpotDbHelper(context);
					SQLiteDatabase db = dbh.getWritableDatabase();
					// spot_id is never put, so the database assigns new ids. Restored spots are
					// added beside the existing rows, not merged with them.
					for(ndx = 0; ndx < nItems; ndx++){
						cv.clear();
						SpotData s = list.get(ndx);
						cv.put("lat", s.latitude);
						cv.put("lng", s.longitude);
						cv.put("alt", s.altitude);
						cv.put("acc", s.accuracy);
						cv.put("title", s.title);
						cv.put("desc", s.description);
						cv.put("cat_id", s.categoryId);
						cv.put("origin_id", s.originId);
						cv.put("group_id", s.groupId);
						cv.put("dtCreated", s.createdDate);
						if(!s.lastUpdated.equals("")){
							cv.put("dtLastUpd", s.lastUpdated);
						}
						// In NORMAL mode the original photo path is kept as it was.
						if(!s.photoPath.equals("") && mode == BackupMode.FULL){
							s.photoPath = resolvePhotoPath(filePath, s.photoPath);
						}
						cv.put("photo", s.photoPath);				
						// The new row id replaces the old id, so writePhotoFile stores the image
						// under the id the restored row now has.
						s.spotId = (int)db.insert("spot", null, cv);
						//Extract photos
						if(!s.photoData.equals("")){
							writePhotoFile(s);
						}
					}
					db.close();
					dbh.close();
					// Drops the spot list cached in SpotStore.
					SpotStore.spots = null;
					msg  = context.getString(R.string.resto_ok) + "\n"+ 
							String.format(context.getString(R.string.resto_info),String.valueOf(list.size()));
				}
				else{
					msg = context.getString(R.string.resto_empty);
				}				
			} catch (Exception e) {
				// Any parse, number-format or database error ends up here.
				msg = context.getString(R.string.resto_failed);
			}finally{
				//Assure la fermeture du stream
				if(fis != null){
					fis.close();
				}
			}
		}
		else{
			msg = context.getString(R.string.resto_failed);
		}
		return msg;
	}
}
