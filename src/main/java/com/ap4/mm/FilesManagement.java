/*
 * Turns a list of selected items, each a string map from a list screen, into share text or server
 * calls on folders, files and photos. The share methods build a plain-text body of shortened
 * links, pick singular or plural wording from the link count, and hand the text to the system
 * share chooser. sendFolders first asks the server for each folder's files and then for their
 * shortened links, and builds one share per folder inside the nested reply listeners. The move,
 * copy and delete methods loop over the items and call Folder or File depending on whether the map
 * has a "folderName" key.
 */
package com.ap4.mm;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.ap4.mm.model.File;
import com.ap4.mm.model.Folder;
import com.ap4.mm.model.Photo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 *	Handles management and actions related to AP4Mobile entities.
 */
public class FilesManagement {

	private String userID;
	private String constID;
	private Context context;
	RequestFuture<JSONObject> future;
	/**
	 * Refilled from each folder listing reply in sendFolders. It is cleared first, so ids from an
	 * earlier folder's reply are not sent again with the next one.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private String shortenURL;
	/**
	 * Link count for sendFiles and sendPhotos; both reset it to zero before counting, so it never
	 * carries over between shares.
	 */
	private int numFiles = 0;
	/**
	 * Text of the link lines for sendFiles and sendPhotos, reset to empty at the start of each, so
	 * two calls never mix their links.
	 */
	private String shareBody;
    private boolean errors;
    private boolean ret;
    private BufferedReader code;
    private String type;
	
	/**
	 * Stores the ids, context and type string. The context later supplies strings and toasts and
	 * starts the chooser; FLAG_ACTIVITY_NEW_TASK on the chooser intents lets a non-activity
	 * context start it.
	 */
	public FilesManagement(String constant, String user, Context ctx, String type){
		constID=constant;
		userID=user;
		context=ctx;
		this.type = type;
	}
	
	/**
	 * Shares the files of each selected folder; every map needs "folderID", and "folderName" for
	 * the header. Per folder, the listing reply becomes File objects, their ids go out to get
	 * shortened links, and the links reply builds and launches a share of its own. A folder with
	 * no files is skipped without a message, so three selected folders of which two hold files
	 * give two share choosers.
	 */
	public void sendFolders(final ArrayList<HashMap<String,String>> selectedItems){

        final int tam = selectedItems.size();
        shareBody = "";
        // The folder loop runs on its own thread, which this method starts and then joins.
        Thread fetchThread = new Thread(){
            @Override
            public void run() {
                for(int i = 0; i < tam; i++){
                    // Final so the nested listeners can still read the folder's name after the
                    // loop has moved on.
                    final HashMap<String,String> auxHM = selectedItems.get(i);
                    String folderID = auxHM.get("folderID");
                    Folder.getFiles(AP4Mobile.getInstance().getApplicationContext(), folderID, null, new Response.Listener<JSONArray>() {
                        @Override
                        public void onResponse(final JSONArray response) {
                            Gson gson = new Gson();
                            // The TypeToken keeps the generic element type, which Gson needs to
                            // build File objects rather than plain maps.
                            Type folderType = new TypeToken<Collection<File>>() {
                            }.getType();
                            Collection<File> collectionFile = gson.fromJson(response.toString(), folderType);
                            files.clear();
                            for (Iterator iterator = collectionFile.iterator(); iterator.hasNext(); ) {
                                File f = (File) iterator.next();
                                files.add(f);
                            }
                             // An empty folder gets no shortened-link request and no toast; it
                             // simply produces no share.
                             if(!files.isEmpty()){
                            // Header naming the folder in quotes, placed above that folder's
                            // links; a folder named Docs gives a line quoting "Docs" followed by a
                            // colon.
                            final String folderHeader = "\n"+context.getString(R.string.shared_files_from_folder,"\""+auxHM.get("folderName")+"\"")+":"+"\n";
                            // Ids go into the array in the same order as the files list, so the
                            // links reply can be walked in order.
                            JSONArray filesID = new JSONArray();
                            for(int i = 0; i < files.size(); i++){
                                String fileID = files.get(i).getId();
                                filesID.put(fileID);
                            }

                            File.getShortenURLs(AP4Mobile.getInstance().getApplicationContext(), filesID, new Response.Listener<JSONArray>() {
                                @Override
                                public void onResponse(JSONArray response) {

                                    // Local shareBody and numFiles shadow the fields and start
                                    // from this folder's header, so each share carries only its
                                    // own folder's links.
                                    String shareBody = folderHeader;
                                    int numFiles = 0;
                                    try {
                                        for (int i = 0; i < response.length(); i++) {
                                            JSONObject jsonObject = (JSONObject) response.get(i);
                                            // get throws a JSONException when an entry has no
                                            // "url" key; the catch below then ends this share
                                            // without opening a chooser.
                                            Object auxURL = jsonObject.get("url");
                                            // numFiles counts only this reply's links, so the
                                            // wording chosen below depends on this folder alone.
                                            numFiles++;

                                            shareBody += "\t\t" + context.getString(R.string.urlShorten) + auxURL + "\n";

                                        }

                                        String textNumFiles, textLinks;

                                        // The wording follows the count. One link gives the
                                        // num_file text and link_share with the project name; four
                                        // links give "4" plus num_files and links_share.
                                        if (numFiles == 1) {
                                            textNumFiles = numFiles + " " + context.getString(R.string.num_file);
                                            textLinks = context.getResources().getString(R.string.link_share, "\"" + AP4Mobile.getInstance().getProjectInfo().getName() + "\"") + "\n";
                                        } else if (numFiles > 1) {
                                            textNumFiles = numFiles + " " + context.getString(R.string.num_files);
                                            textLinks = context.getResources().getString(R.string.links_share, "\"" + AP4Mobile.getInstance().getProjectInfo().getName() + "\"") + "\n";

                                        } else {
                                            // With zero links a toast replaces the share, and the
                                            // return skips building the subject and intent.
                                            Toast.makeText(context, context.getString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
                                            return;
                                        }
                                        String username = AP4Mobile.getInstance().getUserInfo().getName();
                                        String subject = context.getResources().getString(R.string.share_subject, username, textNumFiles, context.getString(R.string.app_name));

                                        // The website line always comes last, after every link
                                        // line.
                                        shareBody += "\n\n" + context.getString(R.string.link_to_website);
                                        // Final text order: the intro line from textLinks, then
                                        // the folder header, the link lines and the website line.
                                        String text = textLinks + shareBody;
                                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                        sharingIntent.setType("text/plain");
                                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                                        sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
                                        // Both the send intent and the chooser wrapping it get
                                        // FLAG_ACTIVITY_NEW_TASK.
                                        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        Intent intent = Intent.createChooser(sharingIntent, context.getString(R.string.share));
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    } catch (Exception e) {

                                    }
                                }

                            }, new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {

                                }
                            });
                        }
                        }

                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }
			}
		};
        fetchThread.start();
        try {
            // The join makes this method return only after the loop thread has made its getFiles
            // call for each folder.
            fetchThread.join();
        } catch (InterruptedException e) {

        }
	}

	/**
	 * Builds one share from the selected files' shortened links, with projectName quoted in the
	 * intro line. Items without a "shortenUrl" key are skipped and not counted. For example, three
	 * items of which only two carry the key give two link lines, the plural wording and a count of
	 * 2 in the subject.
	 */
	public void sendFiles(final ArrayList<HashMap<String,String>> selectedItems, final String projectName){
		shareBody = "";
		numFiles = 0;
		for(int i = 0; i < selectedItems.size(); i++){
			String auxURL;
			HashMap<String,String> auxHM = selectedItems.get(i);
			if(auxHM.containsKey("shortenUrl"))
				auxURL = auxHM.get("shortenUrl");
			else continue;
			numFiles++;
			shareBody+="\t\t"+context.getString(R.string.urlShorten)+auxURL+"\n";

		}
	    String textNumFiles, textLinks;
	  
	    // Exactly one link picks the singular strings; any larger count picks the plural ones.
	    if(numFiles == 1){
	    	textNumFiles = numFiles+" "+context.getString(R.string.num_file);
	    	textLinks  = context.getResources().getString(R.string.link_share, "\""+projectName+"\"")+"\n";
	    }
	    else if(numFiles > 1){
	    	textNumFiles = numFiles+" "+context.getString(R.string.num_files);
	    	textLinks = context.getResources().getString(R.string.links_share, "\""+projectName+"\"")+"\n";
	    }
	    else{
	    	// Reached when no item had a "shortenUrl", including an empty selection; the user sees
	    	// a toast and no chooser opens.
	    	Toast.makeText(context, context.getString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
	    	return;
	    }
        // The subject is formatted from the current user's name, the count text such as "2" plus
        // num_files, and the app name.
        String username = AP4Mobile.getInstance().getUserInfo().getName();
        String subject = context.getResources().getString(R.string.share_subject, username, textNumFiles, context.getString(R.string.app_name));
        shareBody+="\n\n"+context.getString(R.string.link_to_website);
	    // The intro line goes above the link lines, and the website line, appended just before,
	    // comes last.
	    String text = textLinks+shareBody;
	    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  

        // Wrapping the send intent in a chooser asks the user to pick a target app each time.
        Intent intent = Intent.createChooser(sharingIntent, context.getString(R.string.share));  
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        context.startActivity(intent); 
	}
	
	/**
	 * Moves each selected item into the folder folderID. A map with "folderName" is handled as a
	 * folder and moved by its "folderID"; any other map is a file moved by its "documentID". Both
	 * listeners are empty, so neither a reply nor an error reaches the caller or the user.
	 */
	public void moveToFolder(final String folderID, final ArrayList<HashMap<String,String>> selectedItems){
        int tam = selectedItems.size();
		for(int i = 0; i < tam; i++){
			final	HashMap<String,String> auxHM = selectedItems.get(i);
			if(auxHM.containsKey("folderName")){
				String id = auxHM.get("folderID");
                // Here the moved folder's id comes first and the target folder's id second.
                Folder.moveFolder(AP4Mobile.getInstance().getApplicationContext(), id, folderID, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
				
			}
			else{
				String docID = auxHM.get("documentID");
				File.moveFile(AP4Mobile.getInstance().getApplicationContext(), docID, folderID, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
			}
		}
	}
	
	/**
	 * Copies each selected item into the folder folderID, choosing folder or file by the
	 * "folderName" key as moveToFolder does. Folders also pass their name to the copy call.
	 */
	public void copyToFolder(final String folderID, final ArrayList<HashMap<String,String>> selectedItems){
        int tam = selectedItems.size();
		for(int i = 0; i < tam;i++){
			final HashMap<String,String> auxHM = selectedItems.get(i);
			if(auxHM.containsKey("folderName")){
				String id = auxHM.get("folderID");
				String folderName = auxHM.get("folderName");
                // Unlike moveFolder, the target folderID is passed first, then the source folder's
                // id and its name.
                Folder.copyFolder(AP4Mobile.getInstance().getApplicationContext(), folderID, id, folderName, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String description = response.toString();
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        String description = error.toString();
                    }
                });
			}
			else{
				String docID = auxHM.get("documentID");
                // For files the document id comes first and the target folder second, the same
                // order as moveFile.
                File.copyFile(AP4Mobile.getInstance().getApplicationContext(), docID, folderID, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
			}
		}
	}
	
	/**
	 * Deletes each selected item, using the "folderName" key to tell a folder, deleted by
	 * "folderID", from a file, deleted by "documentID". Each item gets its own request, and the
	 * outcomes are not reported back.
	 */
	public void deleteFiles(final ArrayList<HashMap<String,String>> selectedItems){
        int tam = selectedItems.size();
		for(int i = 0; i < tam; i++){
			final HashMap<String,String> auxHM = selectedItems.get(i);
			if(auxHM.containsKey("folderName")){
				String id = auxHM.get("folderID");
                Folder.deleteFolder(AP4Mobile.getInstance().getApplicationContext(), id, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String description = response.toString();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
			}
			else{
				String docID = auxHM.get("documentID");
                File.deleteFile(AP4Mobile.getInstance().getApplicationContext(), docID, null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
			}
		}
	}
	
	/**
	 * Builds one share from photos' stored shortened URLs, with galName quoted in photo-specific
	 * wording. Unlike sendFiles, no photo is skipped, so the count always equals the list size; an
	 * empty list is the only way to reach the toast.
	 */
	public void sendPhotos(final ArrayList<Photo> selectedItems, final String galName){
		shareBody = "";
		numFiles = 0;
		for(int i = 0; i < selectedItems.size(); i++){
			Photo ph = selectedItems.get(i);
			String auxURL = ph.getShortenURL();
			numFiles++;
			shareBody+="\t\t"+context.getString(R.string.urlShorten)+auxURL+"\n";

		}
		String textNumFiles, textLinks;
		
		// One photo gives num_photo and link_photo_share; two or more give num_photos and
		// links_photo_share.
		if(numFiles == 1){
			textNumFiles = numFiles+" "+context.getString(R.string.num_photo);
			textLinks  = context.getResources().getString(R.string.link_photo_share, "\""+galName+"\"")+"\n";
		}
		else if(numFiles > 1){
	    	textNumFiles = numFiles+" "+context.getString(R.string.num_photos);
	    	textLinks = context.getResources().getString(R.string.links_photo_share, "\""+galName+"\"")+"\n";
		}
		else{
			Toast.makeText(context, context.getString(R.string.no_files_selected), Toast.LENGTH_SHORT).show();
			return;
		}

        String username = AP4Mobile.getInstance().getUserInfo().getName();
        // The subject uses the same share_subject format as the file shares, with the photo count
        // text in place of the file count.
        String subject = context.getResources().getString(R.string.share_subject, username, textNumFiles, context.getString(R.string.app_name));

		shareBody+="\n\n"+context.getString(R.string.link_to_website);
		String text = textLinks+shareBody;
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, text);
        sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Intent intent = Intent.createChooser(sharingIntent, context.getString(R.string.share));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       
        context.startActivity(intent);
    }
	
	/**
	 * Sends one delete request per photo id in rmids, in list order; both listeners are empty.
	 */
	public void deletePhotosById(final ArrayList<String> rmids){
        int tam = rmids.size();
		for(int i = 0 ; i < tam; i++){
			final String docID = rmids.get(i);
			Photo.deletePhoto(AP4Mobile.getInstance().getApplicationContext(), docID, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
		}
	}
}
