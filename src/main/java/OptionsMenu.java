/*
 * Builds an LCDUI Form for the canvas's sceneState: state 4 shows a sound on/off choice and state
 * 9 a name field. showScreen must run before the form is shown; it adds the commands and registers
 * this object as listener. commandAction dispatches on the same state and applies the input. It
 * then releases the form and the singleton, sets sceneState to 0 and returns the display to the
 * canvas in full-screen mode.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class OptionsMenu implements CommandListener
{
	/**
	 * The first canvas passed in is kept. Later getInstance arguments are ignored until
	 * releaseForms clears the instance.
	 */
	static OptionsMenu instance = null;
	public Form mainMenu;
	Command backCommand;
	Command okCommand;
	TextField nameField;
	ChoiceGroup soundChoice = null;
	GameCanvas canvas;

	public OptionsMenu(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	public static OptionsMenu getInstance(GameCanvas canvas)
	{
		if (instance == null)
		{
			instance = new OptionsMenu(canvas);
		}
		return instance;

	}

	/**
	 * The field release is chosen from sceneState. Every state drops mainMenu and the singleton,
	 * so the next getInstance builds a new object.
	 */
	private void releaseForms()
	{

		switch (canvas.sceneState)
		{
			case 4:
				this.releaseSoundForm();
				break;
			case 9:
				this.releaseNameForm();
				break;
		}

		mainMenu = null;
		instance = null;
		System.gc();

	}

	private void releaseNameForm()
	{
		this.okCommand = null;
		nameField = null;
	}

	private void releaseSoundForm()
	{
		this.okCommand = null;
		soundChoice = null;
	}

	void buildSoundForm()
	{
		mainMenu = new Form("游戏设置");
		okCommand = new Command("确定", Command.SCREEN, 1);

		soundChoice = new ChoiceGroup("声音开关", ChoiceGroup.EXCLUSIVE);
		soundChoice.append("开", null);
		soundChoice.append("关", null);

		// Index 0 holds on and index 1 off, so GameScreen.paused maps to index 0.
		if (GameScreen.paused)
		{
			soundChoice.setSelectedIndex(0, true);
		} else
		{
			soundChoice.setSelectedIndex(1, true);
		}


		mainMenu.append(soundChoice);
		mainMenu.addCommand(okCommand);
	}

	/**
	 * Only states 4 and 9 build a form. Both forms get the back command here, after their own OK
	 * command.
	 */
	public void showScreen()
	{
		backCommand = new Command("返回", Command.SCREEN, 1);

		switch (canvas.sceneState)
		{
			case 4:

				this.buildSoundForm();
				break;

			case 9:
				this.buildNameForm();
				break;
		}

		mainMenu.addCommand(backCommand);
		mainMenu.setCommandListener(this);
	}

	@Override
	public void commandAction(Command command, Displayable screen)
	{

		// State 4 applies the sound choice on 确定 (index 0 is on) and closes on either command.
		switch (canvas.sceneState)
		{
			case 4:
				if (command.equals(okCommand))
				{
					GameScreen.paused = soundChoice.getSelectedIndex() == 0;
					if (GameScreen.paused)
						GameScreen.musicPlayer.play(-1);
					else
						GameScreen.musicPlayer.stop();
				}
				this.releaseForms();
				canvas.sceneState = 0;
				this.canvas.setFullScreenMode(true);
				this.canvas.midlet.displayManager.setCurrent(this.canvas);
				break;
			case 9:
				handleNameCommand(command, screen);
				break;
		}

	}

	void buildNameForm()
	{
		this.mainMenu = new Form("请输入你的战士名字");
		okCommand = new Command("确定", Command.SCREEN, 1);
		// Input is limited to three characters of any kind.
		nameField = new TextField("名字", "", 3, TextField.ANY);

		mainMenu.append(this.nameField);

		mainMenu.addCommand(okCommand);
	}

	void handleNameCommand(Command command, Displayable screen)
	{
		if (command.equals(okCommand))
		{
			// A name that is empty after trimming leaves the name unchanged. Otherwise the name
			// goes to the last element of GameScreen.instance.activeBlocks, which must be a
			// BattleMonster.
			String newName = this.nameField.getString().trim();
			if (!newName.equals(""))
			{
				BattleMonster monster = (BattleMonster) GameScreen.instance.activeBlocks.elementAt(GameScreen.instance.activeBlocks.size() - 1);
				monster.nameText = newName;
			}
		}

		canvas.sceneState = 0;
		this.releaseForms();
		this.canvas.setFullScreenMode(true);
		this.canvas.midlet.displayManager.setCurrent(this.canvas);
	}
}
