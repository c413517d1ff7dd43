public class NamedSprite extends RecordTable
{
	String displayName = "";
	int width2;
	int height2;

	public NamedSprite(GameScreen gs,int x,int y,int width2,int height2,int width, int height, int frm, String disName)
	{
		// The super constructor gets width and height; width2 and height2 are kept only here.
		super(gs,x,y,width,height,null,frm);
		this.width2 = width2;
		this.height2 = height2;
		this.displayName = disName;
	}
}
