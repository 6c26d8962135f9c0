import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** LevelData's rules, on the resources the game ships. */
public class LevelDataTest
{
    private LevelData data;

    @Before
    public void setUp()
    {
        MMMIDlet.legalSuffix = "legal_";
        data = new LevelData();
    }

    @SuppressWarnings("unchecked")
    private Vector<String> strings() throws Exception
    {
        Field f = LevelData.class.getDeclaredField("strings");
        f.setAccessible(true);
        return (Vector<String>)f.get(data);
    }

    @Test
    public void stringTableLoadsOneSectionAndKeepsWhatItLacks() throws Exception
    {
        data.setLanguage(1);
        assertEquals("PLAY", data.getString(12));
        assertEquals("missing", data.getString(2));
        data.setLanguage(5);
        assertEquals("JUGAR", data.getString(12));
        assertEquals("NO", data.getString(57));
        // no section holds id 24: a text put there stays through a change of language
        strings().setElementAt("KEPT", 24);
        data.setLanguage(3);
        assertEquals("KEPT", data.getString(24));
        assertEquals("SPIELEN", data.getString(12));
    }

    @Test
    public void formatTextReplacesTheFirstXOnly() throws Exception
    {
        data.setLanguage(1);
        assertEquals("TIME 23", data.formatText(34, "23"));
        strings().setElementAt("X OF X", 24);
        assertEquals("5 OF X", data.formatText(24, "5"));
    }

    @Test
    public void getTextPrefixesByLanguageButLegalAlwaysByLegalText()
    {
        data.language = 2;
        assertTrue(data.getText("help.txt").startsWith("COMMENT JOUER~"));
        assertTrue(data.getText("credits.txt").startsWith("CR\u00c9DITS~"));
        assertEquals("ALL RIGHTS RESERVED.", data.getText("legal1.txt"));
        data.language = 5;
        assertEquals("THIS GAME USES PLACEHOLDER ART AND SILENT MUSIC.", data.getText("legal3.txt"));
        // no language: every key takes the legal prefix
        data.language = 0;
        assertEquals("", data.getText("help.txt"));
    }
}
