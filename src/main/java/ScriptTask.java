public class ScriptTask {
}
