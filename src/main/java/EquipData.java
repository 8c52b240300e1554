public class EquipData {
}
