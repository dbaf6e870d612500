//settings kept between screens
public final class Settings {
    //a saved game is waiting to be continued
    public static boolean hasSave = false;
}
