package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The stand-in ad SDK's banner and interstitial, with the ad values off and then on. */
public class AdsTest
{
    static final String AD = "Local test ad", URL = "http://127.0.0.1:8099/ad";

    /** Sets the ad values (as the JAD would) and runs the banner's refresh now. */
    static void ads(String mode) throws Exception
    {
        Config c = Config.getInstance();
        c.put("Ad-Mode", mode);
        c.put("Ad-Interstitial", "true");
        c.put("Ad-Text", AD);
        c.put("Ad-Click-URL", URL);
        RosterScreen.getInstance().adBanner.restartAds();
        Thread.sleep(300);
    }

    /** Moves the roster's focus to the top, then DOWN until check holds. */
    static void focus(App.Check check) throws Exception
    {
        App.keys(App.UP, 6);
        for (int i = 0; i < 6 && !check.ok(); i++)
            App.key(App.DOWN);
        assertTrue(check.ok());
    }

    /** Opens the peer's chat from its Friends row (leaving the compose box), closes it, then About; returns the chat and the screens they lead to. */
    static MenuScreen[] chatAndAbout() throws Exception
    {
        RosterScreen r = RosterScreen.getInstance();
        focus(() -> r.getFocused() instanceof ChatGroup);
        if (r.rosterList.items.size() == 1)
            App.key(App.FIRE);
        App.key(App.DOWN);
        App.key(App.FIRE);
        MenuScreen chat = App.current();
        if (App.shown() instanceof ChatBox)
            App.command(App.text(1));
        App.menu(1);
        MenuScreen afterChat = toRoster();
        App.menu(29);
        assertTrue(App.current() instanceof AboutScreen);
        App.key(App.SOFT_RIGHT);
        return new MenuScreen[] { chat, afterChat, toRoster() };
    }

    /** The screen now shown; an AdScreen is left with its Close (13), which must lead to the roster. */
    static MenuScreen toRoster() throws Exception
    {
        MenuScreen s = App.current();
        if (s instanceof AdScreen)
        {
            assertEquals(App.text(13), s.rightLabel.text);
            App.key(App.SOFT_RIGHT);
        }
        assertTrue(App.current() instanceof RosterScreen);
        return s;
    }

    @Test
    public void bannerInterstitialAndClick() throws Exception
    {
        App.login();
        App.peerPresence("<presence/>");
        RosterScreen r = RosterScreen.getInstance();
        App.waitFor("peer's panel", () -> r.rosterList.items.size() > 0);

        // Mode NONE: no banner (no height, no focus), no interstitial.
        ads("NONE");
        assertEquals(0, r.adBanner.getHeight(null));
        assertFalse(r.adBanner.isFocusable());
        MenuScreen[] off = chatAndAbout();
        assertFalse(off[0].items.contains(r.adBanner));
        assertTrue(off[1] instanceof RosterScreen);
        assertTrue(off[2] instanceof RosterScreen);

        // Ads on: the banner on the roster and in the chat, AdScreen after a chat and after About.
        ads("TEXT");
        App.waitFor("banner", () -> AD.equals(r.adBanner.text) && r.adBanner.getHeight(null) > 0);
        MenuScreen[] on = chatAndAbout();
        assertTrue(on[0] instanceof ChatScreen);
        assertTrue(on[0].items.contains(r.adBanner));
        assertTrue(on[1] instanceof AdScreen);
        assertTrue(on[2] instanceof AdScreen);

        // FIRE on the roster's banner opens its click URL and ends the MIDlet.
        focus(() -> r.getFocused() == r.adBanner);
        App.recordExits();
        App.key(App.FIRE);
        assertEquals(URL, App.urls.lastElement());
        assertEquals(1, App.exits);
    }
}
