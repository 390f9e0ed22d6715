/*
 * Builds FileDialog on a temporary directory and reads back the items its alert dialog lists, to
 * check how the endsWith and contains filters combine. The results show that both filters ignore
 * case and that a file is listed when it matches either filter. Directories are always listed, and
 * with both filters null only directories appear. The ".." entry is offered everywhere except the
 * filesystem root.
 */
package com.alvodor.youtuze;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** FileDialog's listing: name filters, directories, and the ".." entry. */
@RunWith(RobolectricTestRunner.class)
public class FileDialogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The names the open dialog lists for dir, sorted. */
    private static List<String> listed(File dir, String endsWith, String contains) {
        // A bare Activity is enough to host the dialog; its items are read back through
        // ShadowAlertDialog's latest dialog.
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        new FileDialog(a, dir, endsWith, contains, false).showDialog();
        // Sorting makes the result independent of the directory's listing order. In this ordering
        // ".." comes first and capitalised names come before "sub".
        return Arrays.stream(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems())
                .map(CharSequence::toString).sorted().collect(Collectors.toList());
    }

    @Test
    public void filtersKeepDirectoriesAndOfferParentOnlyWhenThere() throws Exception {
        for (String f : new String[]{"Notes.TXT", "Clip.Mp4", "My_Subscriptions.xml", "other.doc"}) tmp.newFile(f);
        tmp.newFolder("sub");
        File dir = tmp.getRoot();
        assertEquals(Arrays.asList("..", "My_Subscriptions.xml", "Notes.TXT", "sub"),
                listed(dir, ".txt", "subscription"));
        assertEquals(Arrays.asList("..", "Clip.Mp4", "sub"), listed(dir, ".MP4", null));
        assertEquals(Arrays.asList("..", "My_Subscriptions.xml", "sub"), listed(dir, null, "SUBSCRIPTION"));
        assertEquals(Arrays.asList("..", "sub"), listed(dir, null, null));
        assertFalse(listed(new File("/"), ".txt", null).contains(".."));
        // A path that can't be listed, such as a file, shows only "..".
        assertEquals(Arrays.asList(".."), listed(tmp.newFile("plain.txt"), ".txt", null));
    }
}
