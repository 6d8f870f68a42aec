/*
 * Checks the post feed on the main screen and on the post page against WebService's posts: the
 * first page, load more, refresh, search, the category menu, the post page with its share, links
 * and latest news, an offline start and the footer. table() flattens tlPosts into strings, so each
 * expected screen is a list. It starts with a header row. First-page posts then take an image row,
 * a title row and a separator each, while later pages give each post one image-and-title row under
 * a date header. step() gates let a test look at the screen between load stages.
 */
package com.cynenix.campioniomaggio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.facebook.widget.LikeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPopupMenu;

public class FeedTest extends AppTest {

    /**
     * Titles of the five newest posts in first-page order; P12 and P11 are the posts with ids 12
     * and 11, as the post page test shows.
     */
    static final String P12 = "Candela profumata per la casa", P11 = "Panno in microfibra omaggio",
            P10 = "Mascara volumizzante in prova", P9 = "Omogeneizzati alla frutta in regalo",
            P8 = "Caffè in capsule: confezione assaggio";

    /** Each child of tlPosts: a row's texts ("[img]" for an image), or "---" for a separator. */
    static List<String> table(Activity activity) {
        TableLayout tlPosts = (TableLayout) activity.findViewById(R.id.tlPosts);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < tlPosts.getChildCount(); i++) {
            View child = tlPosts.getChildAt(i);
            // Any child that is not a TableRow counts as a separator.
            if (!(child instanceof TableRow)) {
                rows.add("---");
                continue;
            }
            List<String> cells = new ArrayList<String>();
            for (int j = 0; j < ((TableRow) child).getChildCount(); j++) {
                View cell = ((TableRow) child).getChildAt(j);
                // Cells other than TextViews, such as the thumbnail ImageView, read as [img], so a
                // compact row reads "[img] title".
                cells.add(cell instanceof TextView ? ((TextView) cell).getText().toString() : "[img]");
            }
            rows.add(String.join(" ", cells));
        }
        return rows;
    }

    static List<String> firstPage(String header, String... titles) {
        // For example, firstPage("CASA", a, b) gives CASA, [img], a, ---, [img], b, ---: the
        // header plus three entries per post.
        List<String> rows = new ArrayList<String>(Arrays.asList(header));
        for (String title : titles) {
            rows.addAll(Arrays.asList("[img]", title, "---"));
        }
        return rows;
    }

    @Test
    public void feedShowsTheFirstFivePostsAndTheCategories() throws Exception {
        MainActivity main = launchMain();
        // One header plus five posts of three entries each makes 16 entries.
        assertEquals(firstPage("DA NON PERDERE", P12, P11, P10, P9, P8), table(main));
        Spinner spinner = (Spinner) main.findViewById(R.id.spCategoria);
        // Seven categories plus Tutte at position 0.
        assertEquals(8, spinner.getCount());
        assertEquals("Tutte", spinner.getItemAtPosition(0));
        assertEquals("Pulizia", spinner.getItemAtPosition(7));
        // The message label stays hidden while posts are shown.
        assertEquals(View.GONE, main.findViewById(R.id.lblMsg).getVisibility());
    }

    static Drawable thumbnail(Activity activity, int row) {
        // Row 1 is the first post's image row on the main screen and its compact row on the post
        // page; the image is the row's first child.
        TableRow imageRow = (TableRow) ((TableLayout) activity.findViewById(R.id.tlPosts)).getChildAt(row);
        return ((ImageView) imageRow.getChildAt(0)).getDrawable();
    }

    @Test
    public void thumbnailsComeFromThePostsImageUrls() throws Exception {
        MainActivity main = launchMain();
        main.onRefresh();
        // step() delivers the refreshed page while the thumbnail downloads it started wait at the
        // gate.
        CountDownLatch gate = step();
        // the rows do not wait for their thumbnails
        assertNull(thumbnail(main, 1));
        gate.countDown();
        settle();
        Drawable image = thumbnail(main, 1);
        assertNotNull(image);
        assertEquals(240, image.getIntrinsicWidth());
        assertEquals(180, image.getIntrinsicHeight());
    }

    @Test
    public void loadMoreAddsCompactRowsUnderDateHeadersUntilAnEmptyPage() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.btnCaricaAltre);
        // Entries from 16 on are the first loaded page: four date headers over five posts, each
        // post a compact row and a separator, so 14 entries and 30 in all.
        List<String> rows = table(main);
        assertEquals(Arrays.asList("08/12/2026", "[img] Crema viso idratante in omaggio", "---",
                "07/12/2026", "[img] Profumo da uomo: campioncino gratuito", "---",
                "05/12/2026", "[img] Detersivo per piatti in prova", "---", "[img] Rossetto omaggio in edizione limitata", "---",
                "03/12/2026", "[img] Pannolini gratis per i più piccoli", "---"), rows.subList(16, rows.size()));
        click(main, R.id.btnCaricaAltre);
        // The second page adds six entries and leaves the button enabled; the third page is empty,
        // adds nothing and disables the button.
        assertEquals(36, table(main).size());
        assertTrue(main.findViewById(R.id.btnCaricaAltre).isEnabled());
        click(main, R.id.btnCaricaAltre);
        assertEquals(36, table(main).size());
        assertFalse(main.findViewById(R.id.btnCaricaAltre).isEnabled());
    }

    @Test
    public void refreshReloadsTheFirstPage() throws Exception {
        MainActivity main = launchMain();
        click(main, R.id.btnCaricaAltre);
        // onRefresh is called directly; it drops the loaded pages and re-enables load more.
        main.onRefresh();
        settle();
        assertEquals(firstPage("DA NON PERDERE", P12, P11, P10, P9, P8), table(main));
        assertTrue(main.findViewById(R.id.btnCaricaAltre).isEnabled());
    }

    @Test
    public void searchFiltersByCategoryAndTextAndResetClearsTheFields() throws Exception {
        MainActivity main = launchMain();
        View panel = main.findViewById(R.id.flSearch);
        click(main, R.id.btnSearch);
        assertEquals(View.VISIBLE, panel.getVisibility());
        Spinner spinner = (Spinner) main.findViewById(R.id.spCategoria);
        EditText txtCerca = (EditText) main.findViewById(R.id.txtCerca);
        // Bellezza holds its subcategories' posts too
        spinner.setSelection(1);
        // Upper-case text still matches titles that begin with a capital P, so the search ignores
        // case, and the results keep the DA NON PERDERE header.
        txtCerca.setText("PROFUMO");
        click(main, withText(panel, "Cerca"));
        assertEquals(firstPage("DA NON PERDERE", "Profumo da uomo: campioncino gratuito",
                "Profumo floreale in campione omaggio"), table(main));
        // Searching hides the panel again.
        assertEquals(View.GONE, panel.getVisibility());

        txtCerca.setText("nessun risultato");
        click(main, withText(panel, "Cerca"));
        // No match empties the table, header included, and shows no_posts in lblMsg.
        assertEquals(0, table(main).size());
        assertEquals(main.getString(R.string.no_posts), text(main, R.id.lblMsg));

        // Azzera resets the spinner to Tutte and empties the text; searching with nothing set
        // gives back the full first page and hides the message.
        click(main, withText(panel, "Azzera"));
        assertEquals(0, spinner.getSelectedItemPosition());
        assertEquals("", txtCerca.getText().toString());
        click(main, withText(panel, "Cerca"));
        assertEquals(firstPage("DA NON PERDERE", P12, P11, P10, P9, P8), table(main));
        assertEquals(View.GONE, main.findViewById(R.id.lblMsg).getVisibility());
    }

    @Test
    public void topCategoryMenuSelectsTheCategoryAndReloadsItsPosts() throws Exception {
        MainActivity main = launchMain();
        ((EditText) main.findViewById(R.id.txtCerca)).setText("profumo");
        // The search text set just above is there to show that the menu choice clears it.
        click(main, R.id.btnMenu);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            items.add(popup.getMenu().getItem(i).getTitle().toString());
        }
        // The menu has one entry for all categories, then the top-level ones only; Pulizia from
        // the spinner is not among them.
        assertEquals(Arrays.asList("Tutte le categorie", "Bellezza", "Casa", "Bambini"), items);
        // The menu's listener is called directly with the Casa item at index 2.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        settle();
        assertEquals("Casa", ((Spinner) main.findViewById(R.id.spCategoria)).getSelectedItem());
        assertEquals("", text(main, R.id.txtCerca));
        // The header becomes the category name in capitals.
        assertEquals(firstPage("CASA", P12, P11, P8, "Detersivo per piatti in prova",
                "Spezie per la cucina: kit assaggio gratuito"), table(main));

        // Index 0 returns to all categories and the DA NON PERDERE feed.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        settle();
        assertEquals(0, ((Spinner) main.findViewById(R.id.spCategoria)).getSelectedItemPosition());
        assertEquals(firstPage("DA NON PERDERE", P12, P11, P10, P9, P8), table(main));
    }

    @Test
    public void postPageShowsThePostItsLinksAndTheOtherLastNews() throws Exception {
        MainActivity main = launchMain();
        TableLayout tlPosts = (TableLayout) main.findViewById(R.id.tlPosts);
        // Child 5 is the title row of the second post: the header, P12's image, title and
        // separator, then P11's image and title.
        Intent open = click(main, tlPosts.getChildAt(5));
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(11, open.getExtras().getInt("id"));

        // The gate blocks the background thread before the post activity starts, so its post load
        // waits; sharing before the post arrives still opens a chooser.
        CountDownLatch gate = step();
        PostActivity post = Robolectric.buildActivity(PostActivity.class, open).setup().get();
        // no post yet: the share has the subject alone
        post.findViewById(R.id.btnShare).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(post).getNextStartedActivity().getAction());
        gate.countDown();
        // Each countDown followed by step moves one stage on: first the post, then the latest
        // news, then their thumbnails.
        gate = step();
        // the page does not wait for the last news, nor these for their thumbnails
        assertEquals(P11, text(post, R.id.lblTitolo));
        assertEquals(0, table(post).size());
        gate.countDown();
        gate = step();
        assertNull(thumbnail(post, 1));
        gate.countDown();
        settle();
        assertEquals("14/12/2026", text(post, R.id.lblData));
        assertTrue(post.findViewById(R.id.fbLike) instanceof LikeView);
        // post 11 is left out of the four latest
        assertEquals(Arrays.asList("ULTIME NOTIZIE", "[img] " + P12, "---", "[img] " + P10, "---", "[img] " + P9, "---"),
                table(post));

        // The chooser wraps the share intent, which carries the post title as subject and the
        // ws_namespace address plus post/11 as text.
        Intent share = click(post, R.id.btnShare);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(P11, sent.getCharSequenceExtra(Intent.EXTRA_SUBJECT).toString());
        assertEquals(main.getString(R.string.ws_namespace) + "post/11", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Child 1 is P12's compact row in the latest news; opening it finishes the current post
        // page.
        Intent next = click(post, ((TableLayout) post.findViewById(R.id.tlPosts)).getChildAt(1));
        assertEquals(12, next.getExtras().getInt("id"));
        assertTrue(post.isFinishing());

        PostActivity first = launch(PostActivity.class, next);
        TextView testo = (TextView) first.findViewById(R.id.lblTesto);
        assertTrue(testo.getText().toString().startsWith("Una candela profumata"));
        click(first, R.id.btnBack);
        assertTrue(first.isFinishing());
        // Post 1's text carries a link to its own address under ws_namespace; the span range up to
        // 1000 covers the whole text.
        PostActivity linked = launch(PostActivity.class, new Intent(main, PostActivity.class).putExtra("id", 1));
        URLSpan[] links = ((android.text.Spanned) ((TextView) linked.findViewById(R.id.lblTesto)).getText())
                .getSpans(0, 1000, URLSpan.class);
        assertEquals(main.getString(R.string.ws_namespace) + "post/1", links[0].getURL());
        // The logo, like btnBack, finishes the post page.
        click(linked, R.id.logo);
        assertTrue(linked.isFinishing());
    }

    @Test
    public void menuAndRefreshWorkAfterAnOfflineStart() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the network can be restored after the offline start.
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager network = shadowOf(manager);
        network.setActiveNetworkInfo(null);
        MainActivity main = launchMain();
        click(main, R.id.btnMenu);
        // Offline, the category menu has a single entry.
        assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());
        network.setActiveNetworkInfo(online);
        // Back online, a refresh loads the full first page into the same screen.
        main.onRefresh();
        settle();
        assertEquals(firstPage("DA NON PERDERE", P12, P11, P10, P9, P8), table(main));
    }

    @Test
    public void footerOpensTheInfoPageFromTheMainAndPostScreens() throws Exception {
        MainActivity main = launchMain();
        // The footer opens InfoActivity, from the main screen here and from a post page below.
        Intent info = click(main, R.id.tvFooter);
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        InfoActivity page = launch(InfoActivity.class, info);
        assertEquals("Campioni Omaggio App v.1.0", text(page, R.id.lblInfo));
        // The email label carries a mailto link.
        URLSpan[] mail = ((android.text.Spanned) ((TextView) page.findViewById(R.id.lblEmail)).getText())
                .getSpans(0, 1000, URLSpan.class);
        assertEquals("mailto:info@example.com", mail[0].getURL());

        PostActivity post = launch(PostActivity.class, new Intent(main, PostActivity.class).putExtra("id", 3));
        assertEquals(InfoActivity.class.getName(), click(post, R.id.tvFooter).getComponent().getClassName());
    }
}
