public class ActionPanel {
}
