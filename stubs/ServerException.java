/**
 * Stand-in for the game lobby client library's error type, which can't be had here. The message is
 * what the player sees on the network-error screen.
 */
public class ServerException extends Exception
{
    public ServerException(String message)
    {
        super(message);
    }
}
