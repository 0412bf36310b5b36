package battle;

import app.game.GameWorld;
import app.storage.DbLoader;

import java.util.Vector;

/**
 * Four static page lists, one per party member, shared by all instances; the constructor resets
 * them, so creating a new cache empties every member's list.
 */
public final class PageCache
{
    public static Vector member0Pages;
    public static Vector member1Pages;
    public static Vector member2Pages;
    public static Vector member3Pages;
    public boolean full;

    public PageCache()
    {
        new Vector();
        member0Pages = new Vector();
        member1Pages = new Vector();
        member2Pages = new Vector();
        member3Pages = new Vector();
    }

    /**
     * Each member's list holds at most 10 pages; a page overflows from member 0 to the next
     * members in order while they exist, and is dropped silently when every open list is full.
     */
    public final void addPage(int id)
    {
        TitledIndex page = new TitledIndex();
        page.setPropId(id);
        initPage(page, id);
        // A full list overflows into the next member's only while enough actors exist
        if (member0Pages.size() < 10)
        {
            member0Pages.addElement(page);
        }
        else if (GameWorld.actors.size() > 1)
        {
            if (member1Pages.size() < 10)
            {
                member1Pages.addElement(page);
            }
            else if (GameWorld.actors.size() > 2)
            {
                if (member2Pages.size() < 10)
                {
                    member2Pages.addElement(page);
                }
                else if (GameWorld.actors.size() > 3)
                {
                    if (member3Pages.size() < 10)
                    {
                        member3Pages.addElement(page);
                    }
                }
            }
        }
    }

    /**
     * A member outside 0 to 3 is ignored.
     */
    public static void clearMember(int member)
    {
        switch (member)
        {
            case 3:
                member3Pages = new Vector();
                break;
            case 2:
                member2Pages = new Vector();
                break;
            case 1:
                member1Pages = new Vector();
                break;
            case 0:
                member0Pages = new Vector();
                break;
        }
    }

    public static void removePageAt(int member, int index)
    {
        Vector pages = new Vector();
        switch (member)
        {
            case 3:
                pages = member3Pages;
                break;
            case 2:
                pages = member2Pages;
                break;
            case 1:
                pages = member1Pages;
                break;
            case 0:
                pages = member0Pages;
                break;
        }
        // Removes the first element equal to the one at the index, so with duplicate pages an
        // earlier copy may go instead; a member outside 0 to 3 hits an empty vector and throws.
        pages.removeElement(pages.elementAt(index));
    }

    private static void initPage(TitledIndex page, int id)
    {
        // The title is the first field of the allProp.db record keyed by the page's prop id as text.
        page.setTitle(DbLoader.lookup("/allProp.db", String.valueOf(id), 1));
    }

    /**
     * Replaces member 2's list with a new vector holding member 3's pages; member 3's list is left
     * unchanged, so both lists then hold the same page objects.
     */
    public static void copyMember3PagesTo2()
    {
        TitledIndex[] copied = new TitledIndex[member3Pages.size()];
        member3Pages.copyInto(copied);
        member2Pages = new Vector();
        for (int i = 0; i < copied.length; i++)
        {
            member2Pages.addElement(copied[i]);
        }
    }

    /**
     * Replaces member 1's list with member 2's pages; member 2 keeps its own list and the page
     * objects are shared.
     */
    public static void copyMember2PagesTo1()
    {
        TitledIndex[] copied = new TitledIndex[member2Pages.size()];
        member2Pages.copyInto(copied);
        member1Pages = new Vector();
        for (int i = 0; i < copied.length; i++)
        {
            member1Pages.addElement(copied[i]);
        }
    }

    /**
     * A member outside 0 to 3 reads a fresh empty vector and yields an empty array rather than
     * failing.
     */
    public static int[] getPageIds(int member)
    {
        Vector pages = new Vector();
        switch (member)
        {
            case 3:
                pages = member3Pages;
                break;
            case 2:
                pages = member2Pages;
                break;
            case 1:
                pages = member1Pages;
                break;
            case 0:
                pages = member0Pages;
                break;
        }
        int[] ids = new int[pages.size()];
        for (int i = 0; i < ids.length; ++i)
        {
            ids[i] = ((TitledIndex)pages.elementAt(i)).getPropId();
        }
        return ids;
    }

    public static String[] getPageNames(int member)
    {
        Vector pages = new Vector();
        switch (member)
        {
            case 3:
                pages = member3Pages;
                break;
            case 2:
                pages = member2Pages;
                break;
            case 1:
                pages = member1Pages;
                break;
            case 0:
                pages = member0Pages;
                break;
        }
        String[] names = new String[pages.size()];
        for (int i = 0; i < pages.size(); ++i)
        {
            names[i] = ((TitledIndex)pages.elementAt(i)).getTitle();
        }
        return names;
    }

    public static TitledIndex[] getProps(int member)
    {
        Vector pages = new Vector();
        switch (member)
        {
            case 3:
                pages = member3Pages;
                break;
            case 2:
                pages = member2Pages;
                break;
            case 1:
                pages = member1Pages;
                break;
            case 0:
                pages = member0Pages;
                break;
        }
        TitledIndex[] props = new TitledIndex[pages.size()];
        pages.copyInto(props);
        return props;
    }

    /**
     * Any member number outside 0 to 3 always reports room, since it checks an empty vector.
     */
    public static boolean hasRoom(int member)
    {
        Vector pages = new Vector();
        switch (member)
        {
            case 3:
                pages = member3Pages;
                break;
            case 2:
                pages = member2Pages;
                break;
            case 1:
                pages = member1Pages;
                break;
            case 0:
                pages = member0Pages;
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

    public final void addPageToMember(int member, int index)
    {
        Vector pages = new Vector();
        switch (member)
        {
            case 3:
                pages = member3Pages;
                break;
            case 2:
                pages = member2Pages;
                break;
            case 1:
                pages = member1Pages;
                break;
            case 0:
                pages = member0Pages;
                break;
        }
        // When the requested member's list is full, the page goes through addPage instead, which
        // starts at member 0, so it may land in a lower member's list or be dropped.
        if (pages.size() < 10)
        {
            TitledIndex page = new TitledIndex();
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
