/*
 * Builds a LevelData from the shipped resources and checks its string table, text loading,
 * trigonometry and map lookups. Private arrays are reached by reflection to plant values.
 */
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
        // legalPrefix is static, so it is set before each LevelData is made.
        MMMIDlet.legalPrefix = "legal_";
        data = new LevelData();
    }

    @SuppressWarnings("unchecked")
    private Vector<String> strings() throws Exception
    {
        Field f = LevelData.class.getDeclaredField("strings");
        f.setAccessible(true);
        // Returns the live Vector, so a setElementAt changes what getString returns afterwards.
        return (Vector<String>)f.get(data);
    }

    @Test
    public void stringTableLoadsOneSectionAndKeepsWhatItLacks() throws Exception
    {
        data.setLanguage(1);
        assertEquals("PLAY", data.getString(12));
        // Language 1 has no text for id 2, and getString yields missing.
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
        // formatText puts the value in place of the first X, so id 34 gives TIME 23.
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
        // Legal files come back in English whatever the language, shown here for languages 2 and
        // 5.
        assertEquals("ALL RIGHTS RESERVED.", data.getText("legal1.txt"));
        data.language = 5;
        assertEquals("THIS GAME USES PLACEHOLDER ART AND SILENT MUSIC.", data.getText("legal3.txt"));
        // no language: every key takes the legal prefix
        data.language = 0;
        assertEquals("", data.getText("help.txt"));
    }

    @Test
    public void sinAndCosInTenthsOfADegree()
    {
        // Angles are in tenths of a degree, and results are scaled so that 2048 is 1: sin(300) is
        // 30° and gives 1024, and sin(900) is 90° and gives 2048.
        assertEquals(1024, LevelData.sin(300));
        assertEquals(1039, LevelData.sin(305));
        assertEquals(1024, LevelData.sin(309));
        assertEquals(2048, LevelData.sin(900));
        assertEquals(1024, LevelData.sin(1500));
        assertEquals(-2048, LevelData.sin(2700));
        // Negative angles give negated values: -300 gives -1024.
        assertEquals(-1024, LevelData.sin(-300));
        assertEquals(2048, LevelData.cos(0));
        assertEquals(-2048, LevelData.cos(1800));
    }

    private byte[] field(String name) throws Exception
    {
        Field f = LevelData.class.getDeclaredField(name);
        f.setAccessible(true);
        // Returns the live array, so writes reach the lookups directly.
        return (byte[])f.get(data);
    }

    @Test
    public void mapsIndexTheBandAndDecodeSlopes() throws Exception
    {
        // Heights, slopes and maps load before setLevel(0) selects the first level.
        data.loadHeights();
        data.loadSlopes();
        data.loadMaps();
        data.setLevel(0);
        assertEquals(16, data.getPointHeight(18, 17));
        // (10,10) is entry 10 and (11,10) entry 31, read unsigned; off the band is 0
        field("heights")[10] = 7;
        field("heights")[31] = (byte)200;
        assertEquals(7, data.getPointHeight(10, 10));
        assertEquals(200, data.getPointHeight(11, 10));
        // (5,5) and (80,80) lie off level 0's band and read 0, while level 1's band covers (80,80)
        // at height 16.
        assertEquals(0, data.getPointHeight(5, 5));
        assertEquals(0, data.getPointHeight(80, 80));
        data.setLevel(1);
        assertEquals(16, data.getPointHeight(80, 80));

        // magnitude in bits 0-2 (x) and 4-6 (y), signs in bits 3 and 7
        data.setLevel(0);
        // 154 is 1001 1010: x bits 010 = 2 with bit 3 set give -2, and y bits 001 = 1 with bit 7
        // set give -1.
        field("slopes")[31] = (byte)154;
        assertEquals(-2, data.getSlopeX(11, 10));
        assertEquals(-1, data.getSlopeY(11, 10));
        // 0x35 is 0011 0101: x is 5 and y is 3, with both sign bits clear.
        field("slopes")[31] = 0x35;
        assertEquals(5, data.getSlopeX(11, 10));
        assertEquals(3, data.getSlopeY(11, 10));

        // pixel depth: 144 a row, x shifted by 12
        field("pixelHeights")[144] = (byte)250;
        // Entry 144 is row 1 at x 12, so x 11 falls before the row and reads 0.
        assertEquals(250, data.getPixelHeight(12, 1));
        assertEquals(0, data.getPixelHeight(11, 1));
    }
}
