public class Scores {
    public static void reset() {
    }
}
