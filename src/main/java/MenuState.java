public class MenuState {
    public static void setActive(boolean active) {
    }
}
