/**
 * 一个场景事件或一段NPC对话脚本,由ScriptRunner执行.
 * 场景事件读自/bin/scene{N}event.txt的event{k}:...event{k}End块.
 */
public class ScriptTask {
	public short id;              //事件id,非循环事件执行后记录此id
	public byte type;             //1表示在区域中心显示路标
	public String name;           //事件名(调试显示)
	public short[] area;          //触发区域{x,y,w,h},地图坐标
	public boolean auto;          //true碰触即触发,false需按键触发
	public boolean loop;          //是否可重复触发
	public boolean enable;        //是否启用
	public String[][] script;     //脚本,每行[0]为命令
	/**
	 * Used when type is 1, as the marker drawn at the center of the area.
	 */
	public Animation animation;   //路标动画
	public Walker chatSprite;     //对话的NPC
}
