package battle;

import app.game.GameWorld;
import app.storage.DbLoader;

import java.util.Vector;

/**
 * Four static page tiers shared by all instances; the constructor resets them, so creating a new
 * cache empties every tier.
 */
public final class PageCache
{
    public static Vector tier0Pages;
    public static Vector tier1Pages;
    public static Vector tier2Pages;
    public static Vector tier3Pages;
    public boolean dirty;

    public PageCache()
    {
        new Vector();
        tier0Pages = new Vector();
        tier1Pages = new Vector();
        tier2Pages = new Vector();
        tier3Pages = new Vector();
    }

    /**
     * Four tiers each hold at most 10 pages; with three or more actors a page overflows tier 0 to
     * 3 in order, and is dropped silently when every open tier is full.
     */
    public final void addPage(int id)
    {
        var page = new TitledIndex();
        page.setPropId(id);
        initPage(page, id);
        // A full tier overflows into the next one only while enough actors exist
        if (tier0Pages.size() < 10)
        {
            tier0Pages.addElement(page);
        }
        else if (GameWorld.actors.size() > 1)
        {
            if (tier1Pages.size() < 10)
            {
                tier1Pages.addElement(page);
            }
            else if (GameWorld.actors.size() > 2)
            {
                if (tier2Pages.size() < 10)
                {
                    tier2Pages.addElement(page);
                }
                else if (GameWorld.actors.size() > 3)
                {
                    if (tier3Pages.size() < 10)
                    {
                        tier3Pages.addElement(page);
                    }
                }
            }
        }
    }

    /**
     * A tier outside 0 to 3 is ignored.
     */
    public static void clearTier(int tier)
    {
        switch (tier)
        {
            case 3:
                tier3Pages = new Vector();
                break;
            case 2:
                tier2Pages = new Vector();
                break;
            case 1:
                tier1Pages = new Vector();
                break;
            case 0:
                tier0Pages = new Vector();
                break;
        }
    }

    public static void removePageAt(int tier, int index)
    {
        var pages = new Vector();
        switch (tier)
        {
            case 3:
                pages = tier3Pages;
                break;
            case 2:
                pages = tier2Pages;
                break;
            case 1:
                pages = tier1Pages;
                break;
            case 0:
                pages = tier0Pages;
                break;
        }
        // Removes the first element equal to the one at the index, so with duplicate pages an
        // earlier copy may go instead; a tier outside 0 to 3 hits an empty vector and throws.
        pages.removeElement(pages.elementAt(index));
    }

    private static void initPage(TitledIndex page, int id)
    {
        // The title is the first field of the allProp.db record keyed by the page's prop id as text.
        page.setTitle(DbLoader.lookup("/allProp.db", String.valueOf(id), 1));
    }

    /**
     * Replaces tier 2 with a new vector holding tier 3's pages; tier 3 itself is left unchanged,
     * so both tiers then hold the same page objects.
     */
    public static void moveTier3ToTier2()
    {
        var tier3 = new TitledIndex[tier3Pages.size()];
        tier3Pages.copyInto(tier3);
        tier2Pages = new Vector();
        for (int i = 0; i < tier3.length; i++)
        {
            tier2Pages.addElement(tier3[i]);
        }
    }

    /**
     * Replaces tier 1 with tier 2's pages; tier 2 keeps its own contents and the page objects are
     * shared.
     */
    public static void moveTier2ToTier1()
    {
        var tier2 = new TitledIndex[tier2Pages.size()];
        tier2Pages.copyInto(tier2);
        tier1Pages = new Vector();
        for (int i = 0; i < tier2.length; i++)
        {
            tier1Pages.addElement(tier2[i]);
        }
    }

    /**
     * A tier outside 0 to 3 reads a fresh empty vector and yields an empty array rather than
     * failing.
     */
    public static int[] getPageIds(int tier)
    {
        var pages = new Vector();
        switch (tier)
        {
            case 3:
                pages = tier3Pages;
                break;
            case 2:
                pages = tier2Pages;
                break;
            case 1:
                pages = tier1Pages;
                break;
            case 0:
                pages = tier0Pages;
                break;
        }
        var ids = new int[pages.size()];
        for (int i = 0; i < ids.length; ++i)
        {
            ids[i] = ((TitledIndex)pages.elementAt(i)).getPropId();
        }
        return ids;
    }

    public static String[] getPageNames(int tier)
    {
        var pages = new Vector();
        switch (tier)
        {
            case 3:
                pages = tier3Pages;
                break;
            case 2:
                pages = tier2Pages;
                break;
            case 1:
                pages = tier1Pages;
                break;
            case 0:
                pages = tier0Pages;
                break;
        }
        var names = new String[pages.size()];
        for (int i = 0; i < pages.size(); ++i)
        {
            names[i] = ((TitledIndex)pages.elementAt(i)).getTitle();
        }
        return names;
    }

    public static TitledIndex[] getProps(int tier)
    {
        var pages = new Vector();
        switch (tier)
        {
            case 3:
                pages = tier3Pages;
                break;
            case 2:
                pages = tier2Pages;
                break;
            case 1:
                pages = tier1Pages;
                break;
            case 0:
                pages = tier0Pages;
                break;
        }
        var props = new TitledIndex[pages.size()];
        pages.copyInto(props);
        return props;
    }

    /**
     * Any tier number outside 0 to 3 always reports room, since it checks an empty vector.
     */
    public static boolean hasRoom(int tier)
    {
        var pages = new Vector();
        switch (tier)
        {
            case 3:
                pages = tier3Pages;
                break;
            case 2:
                pages = tier2Pages;
                break;
            case 1:
                pages = tier1Pages;
                break;
            case 0:
                pages = tier0Pages;
                break;
        }
        if (pages.size() < 10)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    public final void addPageToTier(int tier, int index)
    {
        var pages = new Vector();
        switch (tier)
        {
            case 3:
                pages = tier3Pages;
                break;
            case 2:
                pages = tier2Pages;
                break;
            case 1:
                pages = tier1Pages;
                break;
            case 0:
                pages = tier0Pages;
                break;
        }
        // When the requested tier is full, the page goes through addPage instead, which starts at
        // tier 0, so it may land in a lower tier or be dropped.
        if (pages.size() < 10)
        {
            var page = new TitledIndex();
            page.setPropId(index);
            initPage(page, index);
            pages.addElement(page);
        }
        else
        {
            addPage(index);
        }
    }
}
