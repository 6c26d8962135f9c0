import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the game lobby client library, a game server and sign-in service that can't be had
 * here. It keeps players, scores and plays in memory while the program runs. Every call but
 * connect() and close() needs a connection and throws ServerException without one.
 */
public class ScoreClient
{
    // rows every game's board starts from
    private static final String[] SEED_SCORES = { "ACE:3000", "BOB:2000", "CAT:1000" };

    private boolean connected = false;
    // name -> password
    private Hashtable players = new Hashtable();
    // game -> Vector of "name:score", best first
    private Hashtable scores = new Hashtable();
    // one "game:levelName:level:playTime:score:startTime" row a play
    public Vector plays = new Vector();

    public ScoreClient(MIDlet midlet, boolean secure)
    {
    }

    public boolean connect()
    {
        connected = true;
        return true;
    }

    public void close()
    {
        connected = false;
    }

    public boolean register(String name, String password) throws ServerException
    {
        checkConnected();
        if (players.containsKey(name))
            return false;
        players.put(name, password);
        return true;
    }

    public boolean login(String name, String password) throws ServerException
    {
        checkConnected();
        return password.equals(players.get(name));
    }

    public Hashtable fetchHighScores(String name, String game, String version) throws ServerException
    {
        checkConnected();
        Hashtable data = new Hashtable();
        data.put("hs", topFive(game));
        return data;
    }

    public Vector submitScore(String game, int score, String name) throws ServerException
    {
        checkConnected();
        Vector board = board(game);
        int i = 0;
        while (i < board.size() && scoreOf((String)board.elementAt(i)) >= score)
            i++;
        board.insertElementAt(name + ":" + score, i);
        return topFive(game);
    }

    public void sendGameInfo(String game, String levelName, int level, int playTime, int score,
                             long startTime) throws ServerException
    {
        checkConnected();
        plays.addElement(game + ":" + levelName + ":" + level + ":" + playTime + ":" + score + ":"
                         + startTime);
    }

    private void checkConnected() throws ServerException
    {
        if (!connected)
            throw new ServerException("Not connected");
    }

    private Vector board(String game)
    {
        Vector board = (Vector)scores.get(game);
        if (board == null)
        {
            board = new Vector();
            for (int i = 0; i < SEED_SCORES.length; i++)
                board.addElement(SEED_SCORES[i]);
            scores.put(game, board);
        }
        return board;
    }

    private Vector topFive(String game)
    {
        Vector top = new Vector();
        for (Enumeration e = board(game).elements(); e.hasMoreElements() && top.size() < 5;)
            top.addElement(e.nextElement());
        return top;
    }

    private static int scoreOf(String entry)
    {
        return Integer.parseInt(entry.substring(entry.indexOf(':') + 1));
    }
}
