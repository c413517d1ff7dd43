public class OptionsMenu implements com.a.a.bi.g
{
	/**
	 * The first midlet passed in is kept. Later getInstance arguments are ignored until
	 * releaseForms clears the instance.
	 */
	static OptionsMenu instance = null;
	public com.a.a.bi.m mainMenu;
	com.a.a.bi.f backCommand;
	com.a.a.bi.f okCommand;
	com.a.a.bi.z nameField;
	com.a.a.bi.e soundChoice = null;
	GameCanvas midlet;

	public OptionsMenu(GameCanvas midlet)
	{
		this.midlet = midlet;
	}

	public static OptionsMenu getInstance(GameCanvas midlet)
	{
		if (instance == null)
		{
			instance = new OptionsMenu(midlet);
		}
		return instance;

	}

	private void releaseForms()
	{

		// Only states 4 and 9 release a form; any other state just drops mainMenu and the
		// instance.
		switch (midlet.sceneState)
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
		mainMenu = new com.a.a.bi.m("游戏设置");
		okCommand = new com.a.a.bi.f("确定", 1, 1);

		soundChoice = new com.a.a.bi.e("声音开关", 1);
		soundChoice.a("开", null);
		soundChoice.a("关", null);

		// Index 0 holds on and index 1 off, so soundOn maps to index 0.
		if (midlet.midlet.soundOn)
		{
			soundChoice.e(0, true);
		} else
		{
			soundChoice.e(1, true);
		}


		mainMenu.b(soundChoice);
		mainMenu.addCommand(okCommand);
	}

	public void showScreen()
	{
		// State 4 builds the sound form and state 9 the name form.
		backCommand = new com.a.a.bi.f("返回", 1, 1);

		switch (midlet.sceneState)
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
	public void a(com.a.a.bi.f command, com.a.a.bi.k screen)
	{

		// Only state 9 reacts to commands.
		switch (midlet.sceneState)
		{
			case 9:
				handleNameCommand(command, screen);
				break;
		}

	}

	void buildNameForm()
	{
		this.mainMenu = new com.a.a.bi.m("请输入你的战士名字");
		okCommand = new com.a.a.bi.f("确定", 1, 1);
		nameField = new com.a.a.bi.z("名字", "", 3, 0);

		mainMenu.b(this.nameField);

		mainMenu.addCommand(okCommand);
	}

	void handleNameCommand(com.a.a.bi.f command, com.a.a.bi.k screen)
	{
		if (command.equals(okCommand))
		{
			// Whitespace-only names are ignored, and any command other than ok still closes the
			// form.
			String newName = this.nameField.getString().trim();
			if (!newName.equals(""))
			{
				// The rename goes to the last element of activeBlocks.
				BattleMonster pv = (BattleMonster) GameScreen.instance.activeBlocks.elementAt(GameScreen.instance.activeBlocks.size() - 1);
				pv.nameText = newName;
			}
		}

		// Because sceneState is already 0, releaseForms skips both per-form releases.
		midlet.sceneState = 0;
		this.releaseForms();
		this.midlet.setFullScreenMode(true);
		this.midlet.midlet.display.a((com.a.a.bi.k) this.midlet);
	}
}
