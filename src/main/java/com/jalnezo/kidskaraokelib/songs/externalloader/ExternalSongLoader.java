/*
 * Scans an "import" folder under the given path for audio files that the shared MediaPlayer can
 * prepare and that have a same-named ".json" file beside them. Pairs are kept in two parallel
 * static lists, so index i means the same song in both. init must run first, since it sets the
 * player and resets the lists.
 */
package com.jalnezo.kidskaraokelib.songs.externalloader;

import android.content.Context;
import android.media.MediaPlayer;

import com.jalnezo.kidskaraokelib.engine.Debug;

import java.io.File;
import java.util.ArrayList;

public class ExternalSongLoader
{
    private static ArrayList<File> mList;
    private static ArrayList<File> mListDefinitions;
    /**
     * True only when init stopped early because the song limit was reached.
     */
    private static boolean         mCap;
    private static MediaPlayer     mMediaPlayer;

    static
    {
        mList = new ArrayList<File>();
        mListDefinitions = new ArrayList<File>();
        mCap = false;
    }

    public static void init(Context aContext, int aMaxNbrOfExternalSongs, File aExternalSongsPath, MediaPlayer aMediaPlayer)
    {
        // Clearing first lets init run again without keeping entries from an earlier scan.
        mCap = false;
        mList.clear();
        mListDefinitions.clear();
        mMediaPlayer = aMediaPlayer;
        
        File external = new File(aExternalSongsPath, "import");
        boolean created = true;
        if (!external.exists())
        {
            created = external.mkdir();
        }
        Debug.Assert(created, "Error: failed creating directory");
        String file_names[] = external.list();
        int nbr_of_extra_songs = 0;
        if (file_names != null)
        {
            for (int i=0; i<file_names.length; i++)
            {
                // With n > 0, a name whose only dot is its first character is not split, so a file
                // named ".json" is probed as media instead of skipped.
                int n = file_names[i].lastIndexOf(".");
                String file_name = file_names[i];
                if (n > 0)
                {
                    String end = file_name.substring(n+1);
                    file_name = file_name.substring(0, n);
                    if (end.equals("json"))
                    {
                        continue;
                    }
                }
                // Each candidate is probed by preparing it, so a file with no extension can still
                // be kept. Its definition name is the base name plus ".json", e.g. "song.mp3"
                // pairs with "song.json".
                if (isPlayable(external.toString() + '/' + file_names[i]))
                {
                    String definition = file_name + ".json";
                    boolean hasDefinitions = false;
                    for (int j=0; j<file_names.length; j++)
                    {
                        if (file_names[j].equals(definition))
                        {
                            hasDefinitions = true;
                        }
                    }
                    if (hasDefinitions)
                    {
                        // A limit of zero or less means no limit; with a limit of 3, the fourth
                        // paired song sets the cap flag and ends the scan.
                        if (aMaxNbrOfExternalSongs > 0 && nbr_of_extra_songs == aMaxNbrOfExternalSongs)
                        {
                            mCap = true;
                            break;
                        }
                        mList.add(new File(aExternalSongsPath, "import" + File.separator + file_names[i]));
                        mListDefinitions.add(new File(aExternalSongsPath, "import" + File.separator + definition));

                        nbr_of_extra_songs++;
                    }
                }
            }
        }
    }

    public static int size()
    {
        return mList.size();
    }

    public static File get(int aIndex)
    {
        return mList.get(aIndex);
    }

    public static File getDefinition(int aIndex)
    {
        return mListDefinitions.get(aIndex);
    }
    
    public static boolean capped()
    {
        return mCap;
    }
    
    /**
     * Resets the shared player and prepares the path; any exception yields false, and on success
     * the player stays prepared with this file.
     */
    public static boolean isPlayable(String aFilePath)
    {
        boolean ok = false;
        
        mMediaPlayer.reset();
        try
        {
            mMediaPlayer.setDataSource(aFilePath);
            mMediaPlayer.prepare();
            ok = true;
        }
        catch (Exception e)
        {
            // not playable by the media player
        }
        return ok;
    }
}
