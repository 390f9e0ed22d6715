/*
 * Writes and reads backups as a JSON array of three string maps, in the order channels, playlists,
 * videos. saveBackup passes the maps through makeJsonString to saveString, which writes the file
 * and registers it with DownloadManager. getLinkedHashMap reads the file back through loadString
 * and getList, then getLinkedHashMapFromList picks one map by its slot. A separate path turns an
 * OPML subscription export into a channel map.
 */
package com.alvodor.youtuze;

import android.app.DownloadManager;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ImportExportHelper {

    private static final String TAG = "ContentValues";

    private Context context;

    public ImportExportHelper(Context context){
        this.context = context;
    }

    /**
     * Reads and parses the whole file on every call, even when only one of the three maps is
     * needed.
     */
    public LinkedHashMap<String, String> getLinkedHashMap(String entry, File file) {
        LinkedHashMap<String, String> linkedHashMap;
        List<LinkedHashMap> currentList = getList(file);
        linkedHashMap = getLinkedHashMapFromList(entry, currentList);

        return linkedHashMap;
    }

    /**
     * Maps the entry name to its slot in the backup list, and must match the order used in
     * makeJsonString. Unknown names, and no list (an unreadable or empty file), return null.
     */
    public LinkedHashMap<String, String> getLinkedHashMapFromList(String entry, List<LinkedHashMap> list) {
        int hmID;

        if(entry.equals("Channels")){
            hmID = 0;
        }
        else if(entry.equals("Playlists")){
            hmID = 1;
        }
        else if(entry.equals("Videos")){
            hmID = 2;
        }
        else {
            return null;
        }

        return list == null ? null : list.get(hmID);
    }

    /**
     * Parses OPML. Each outline element that has both a title and an xmlUrl becomes an entry from
     * id to title plus "| Global". The id is the text after the last '=' in the URL, so
     * "feeds?channel_id=UC1" gives "UC1", and a URL without '=' is kept whole. A repeated id
     * overwrites the title but keeps its first position. The result is an empty map if there are
     * no such outlines, and null on any parse or I/O error.
     */
    public LinkedHashMap<String, String> getLinkedHashMapFromSubscriptionXML(File file){

        String channelTitle = null;
        String channelId;
        String opml_xmlns = null;

        try (FileInputStream fis = new FileInputStream(file)) {

            LinkedHashMap<String, String> resultLinkedHashMap = new LinkedHashMap<>();
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser myParser = factory.newPullParser();

            myParser.setInput(fis, null);

            int eventType = myParser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = myParser.getName();
                        // Grouping outlines that lack a title or xmlUrl are skipped by the null
                        // check below.
                        if (name.equalsIgnoreCase("outline")) {
                            channelTitle = myParser.getAttributeValue(opml_xmlns, "title");
                            String channelURL = myParser.getAttributeValue(opml_xmlns, "xmlUrl");
                            Log.d(TAG, " " + channelTitle);
                            Log.d(TAG, " " + channelURL);

                            if(channelTitle != null && channelURL != null) {
                                channelId = channelURL.substring(channelURL.lastIndexOf("=") + 1);
                                Log.d(TAG, " " + channelId);

                                resultLinkedHashMap.put(channelId, channelTitle + "| Global");
                            }
                        }

                        break;
                }
                eventType = myParser.next();

            }
            Log.d(TAG, "End document");
            return resultLinkedHashMap;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A missing or unreadable file makes loadString return null, and Gson then returns null for
     * the list.
     */
    public List<LinkedHashMap> getList(File file) {
        String json = loadString(file);

        Type listType = new TypeToken<ArrayList<LinkedHashMap>>(){}.getType();

        Gson gson = new Gson();
        return gson.fromJson(json, listType);
    }

    /**
     * Reads the whole file with one read into a buffer sized by available(), and decodes it as
     * UTF-8; it returns null on IOException.
     */
    public String loadString(File file) {

        FileInputStream fis;
        byte[] buffer;
        String fileString = null;

        try {

            fis = new FileInputStream(file);
            buffer = new byte[fis.available()];
            fis.read(buffer);
            fis.close();

            fileString = new String(buffer, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
        }

        return fileString;
    }

    /**
     * The list order fixes each map's slot: channels 0, playlists 1, videos 2.
     * getLinkedHashMapFromList depends on this order, so it must not change here alone.
     */
    public String makeJsonString(LinkedHashMap<String, String> channelsHashMap, LinkedHashMap<String, String> playlistsHashMap,
                                  LinkedHashMap<String, String> videosHashMap) {

        String jsonString;

        List<LinkedHashMap> list = new ArrayList<>();

        list.add(channelsHashMap);
        list.add(playlistsHashMap);
        list.add(videosHashMap);

        GsonBuilder builder = new GsonBuilder();
        builder.setPrettyPrinting();
        Gson gson = builder.create();
        jsonString = gson.toJson(list);

        return jsonString;
    }

    public void makeVisibleInDownloads(File file) {

        DownloadManager downloadManager=(DownloadManager) context.getSystemService( Context.DOWNLOAD_SERVICE );
        // Registers the finished file as a completed download of type application/json, so it
        // appears in the Downloads app with a notification.
        downloadManager.addCompletedDownload(file.getName(), file.getName(),
                true, "application/json",
                file.getAbsolutePath(), file.length(),
                true);
    }

    public void saveBackup(String path, LinkedHashMap<String, String> channelsHashMap, LinkedHashMap<String, String> playlistsHashMap,
                                  LinkedHashMap<String, String> videosHashMap) {

        String json = makeJsonString(channelsHashMap, playlistsHashMap, videosHashMap);

        saveString(json, path);
    }
    /**
     * getBytes uses the platform default charset, which is UTF-8 on Android and matches what
     * loadString decodes. If the write fails, the exception is only printed and the file is not
     * registered.
     */
    public void saveString(String jsonString, String path) {

        try {
            File file = new File(path);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(jsonString.getBytes());
            }

            makeVisibleInDownloads(file);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
