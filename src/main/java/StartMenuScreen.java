/*
 * Runs the new-game name prompt. In state 0 the screen asks whether to set a custom hero name, or
 * shows the name already entered. The soft keys either open an LCDUI form with a 3-character text
 * field or start the game with the default name. commandAction stores the entered name in
 * Main.RoleName, puts GameCanvas back on screen and sets nameConfirmed. After that, the left soft
 * key moves to state 1, and any key there calls Main.self.newGame(). For some Config.model values
 * the soft-key labels and the touch corners are swapped.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

//new game start menu

public final  class StartMenuScreen implements CommandListener{
	
	/**
	 * The form and its field are built on the first right soft key and reused when the form is
	 * opened again.
	 */
	public TextField nameField=null;  
	public Form nameForm=null;
	
	//0选择是否自定义名字， 1自定义名字成功
	public static byte state;
	/** 自定义名称是否已经按下确定. */
	public boolean nameConfirmed;
	
	/**
	 * When no image is loaded, drawBackground draws a framed panel instead.
	 */
	public Image backgroundImage;
	
	/**
	 * Sets hit testing to mode 0 and resets the static state to 0 for each new screen.
	 */
	public StartMenuScreen() {
		HitTester.setMode(0);
		backgroundImage = ImageLoader.load("/start/menuBack.png",1);
		state=0;
	}

	/**
	 * Holds the lines from the most recent drawWrappedText call.
	 */
	public String[]wrappedLines;


	/**
	 * Splits the text at spaces, wraps it to maxWidth and draws one line per fontHeight downward
	 * from y.
	 */
	private void drawWrappedText(Graphics g,String text,int x,int y,int maxWidth,int anchor){
		wrappedLines =AssetUtils.splitAndWrap(text, " ", maxWidth);
		for(int i=0;i<wrappedLines.length;i++){
			AssetUtils.drawStringBordered(g, wrappedLines[i],
					x,
					y+AssetUtils.fontHeight*i,
					0, 0xffffff, anchor);
		}
	}
	
	/** 画界面 */
	public final  void paint(Graphics g) {
		// Drawing locks GameCanvas.instance, so it cannot overlap other code that locks the same
		// object.
		synchronized(GameCanvas.instance){
			
			g.setColor(0xdcd17f);
			g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);
			
			drawBackground(g);
			
			// Wrapped text gets an 8-pixel margin on each side.
			int drawTextWidth=GameCanvas.instance.width-16;
			
			switch (state) {
			case 0:

				g.setColor(0);
				if(Main.RoleName!=null&& !Main.RoleName.equals("")){
					AssetUtils.drawStringBordered(g, "主角名字:",
							GameCanvas.instance.width>>1,
							GameCanvas.instance.height/2-AssetUtils.fontHeight*2,
							0, 0xffffff, Graphics.HCENTER|Graphics.BOTTOM);
					

					AssetUtils.drawStringBordered(g, Main.RoleName,
							GameCanvas.instance.width>>1,
							GameCanvas.instance.height/2-AssetUtils.fontHeight, 
							0xffe951, 0x212121, Graphics.TOP|Graphics.HCENTER);
				}
			
				else{
					StringBuffer buffer=new StringBuffer();
					buffer.append("是否要自定义主角的名字？");					
					drawWrappedText(g, buffer.toString(),
							GameCanvas.instance.width>>1,
							GameCanvas.instance.height/2-AssetUtils.fontHeight*2,
							drawTextWidth,
							Graphics.TOP|Graphics.HCENTER);
				}
				
				// For these models the left label reads 修改 or 自定义 and the right label reads 确定 or
				// 默认; every other model shows them the other way round.
				if(Config.model.equals("E2")||Config.model.equals("E398")
						||Config.model.equals("L6")||Config.model.equals("L7")
						||Config.model.equals("K1")||Config.model.equals("V8")){
					if(Main.RoleName!=null&& !Main.RoleName.equals("")){
						AssetUtils.drawStringBordered(g, "修改",
								3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.LEFT|Graphics.BOTTOM);

						AssetUtils.drawStringBordered(g, "确定",
								GameCanvas.instance.width-3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.RIGHT|Graphics.BOTTOM);
					}
					else{
						AssetUtils.drawStringBordered(g, "自定义",
								3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.LEFT|Graphics.BOTTOM);

						AssetUtils.drawStringBordered(g, "默认",
								GameCanvas.instance.width-3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.RIGHT|Graphics.BOTTOM);
					}
					
					
				}
				else{
					if(Main.RoleName!=null&& !Main.RoleName.equals("")){
						AssetUtils.drawStringBordered(g, "确定",
								3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.LEFT|Graphics.BOTTOM);

						AssetUtils.drawStringBordered(g, "修改",
								GameCanvas.instance.width-3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.RIGHT|Graphics.BOTTOM);
					}
					else{
						AssetUtils.drawStringBordered(g, "默认",
								3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.LEFT|Graphics.BOTTOM);

						AssetUtils.drawStringBordered(g, "自定义",
								GameCanvas.instance.width-3,
								GameCanvas.instance.height-3,
								0, 0xffffff, Graphics.RIGHT|Graphics.BOTTOM);
					}
				}
								
				break;
				
			case 1:
				g.setColor(0xff);
				StringBuffer buffer=new StringBuffer();
				buffer.append("自定义主角名成功!");
				// The parts are separated by spaces, so the wrapping can break between them.
				buffer.append(" 您的名字： "+Main.RoleName);
				buffer.append(" 按任意键进入游戏");
				drawWrappedText(g, buffer.toString(),
						GameCanvas.instance.width>>1,
						GameCanvas.instance.height/2-AssetUtils.fontHeight*2,
						drawTextWidth,
						Graphics.TOP|Graphics.HCENTER);
			break;

			}
		}
	}

	/**
	 * Draws the image at the top-left if there is one. Otherwise it draws nested rectangles inset
	 * by 0 to 5 pixels, which form a border around a light panel.
	 */
	private void drawBackground(Graphics g){
		if (backgroundImage != null) {
			g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
			return;
		}
		
		g.setColor(0x4B4603);
		g.fillRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);

		g.setColor(0);
		g.drawRect(0, 0, GameCanvas.instance.width, GameCanvas.instance.height);

		g.setColor(0x252917);
		g.fillRect(1, 1, GameCanvas.instance.width-2, GameCanvas.instance.height-2);

		g.setColor(0x88936D);
		g.fillRect(2, 2, GameCanvas.instance.width-4, GameCanvas.instance.height-4);

		g.setColor(0x3E3A17);
		g.fillRect(3, 3, GameCanvas.instance.width-6, GameCanvas.instance.height-6);

		g.setColor(0xdcd17f);
		g.fillRect(5, 5, GameCanvas.instance.width-10, GameCanvas.instance.height-10);

		
	}
	/** 菜单中操作. */
	public final  void handleKey(int key) {

		// In state 0 the right soft key opens the name form, and the left soft key goes to state 1
		// after a confirmed name or starts the game with the default name. In state 1 every key
		// starts the game.
		switch (state) {
		
		//选择是否自定名字
		case 0:
			
			// 打开输入名字的表单
			if(key==KeyMap.SOFT_RIGHT){
				if (nameForm == null) {

					nameForm = new Form("输入主角名称");

					// The field accepts at most 3 characters of any kind.
					nameField = new TextField("可输入3位中文昵称:",
							"", 3, TextField.ANY);

					nameForm.append(nameField);

					nameForm.addCommand(new Command("确定",
							Command.OK, 1));
					nameForm.addCommand(new Command("返回",
							Command.BACK, 1));
					nameForm.setCommandListener(this);				
				}

				// The form takes the display until commandAction puts GameCanvas back.
				Main.disp.setCurrent(nameForm);
			}
			
			// 确认自定义名字，否则用默认名字开始游戏
			else if(key==KeyMap.SOFT_LEFT){
				if(nameConfirmed){
					state=1;
				}
				else{
					Main.self.newGame();
				}
			}
			break;
			
		case 1:
			Main.self.newGame();
			break;
		}
	}

	public final  void handlePointer(int x, int y) {

		// Bottom corner squares of 32 pixels act as soft keys. On these models the bottom-right
		// corner gives SOFT_LEFT and the bottom-left gives SOFT_RIGHT; elsewhere it is the
		// reverse.
		if(Config.model!=null&&(Config.model.equals("L6")||Config.model.equals("L7")
				||Config.model.equals("E398") 
				||Config.model.equals("E2")
				||Config.model.equals("V8"))){
			if(x>GameCanvas.instance.width-32&&y>GameCanvas.instance.height-32){
				handleKey(KeyMap.SOFT_LEFT);
			}
			else if(x<32&&y>GameCanvas.instance.height-32){
				handleKey(KeyMap.SOFT_RIGHT);
			}
		}
		else{
			if(x>GameCanvas.instance.width-32&&y>GameCanvas.instance.height-32){
				handleKey(KeyMap.SOFT_RIGHT);
			}
			else if(x<32&&y>GameCanvas.instance.height-32){
				handleKey(KeyMap.SOFT_LEFT);
			}
		}
	}

	public final  void commandAction(Command c,
			Displayable s) {

		// Commands are matched by their label text. An empty entry leaves the form on screen and
		// nameConfirmed unchanged, and 返回 goes back without storing anything.
		String label = c.getLabel();
		//确认输入的名字是否合适
		if (label.equals("确定")) {
			if(nameField.getString()!=null&&!nameField.getString().equals("")){
				Main.RoleName=nameField.getString();
				Main.disp.setCurrent(GameCanvas.instance);
				nameConfirmed=true;
			}
		} else if (label.equals("返回")) {
			Main.disp.setCurrent(GameCanvas.instance);
		}
	}
}
