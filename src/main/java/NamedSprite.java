public class NamedSprite extends RecordTable
{
	String displayName = "";
	int areaWidth;
	int areaHeight;

	public NamedSprite(GameScreen gs,int x,int y,int areaWidth,int areaHeight,int width, int height, int frm, String disName)
	{
		// The super constructor gets width and height; areaWidth and areaHeight are kept only here.
		super(gs,x,y,width,height,null,frm);
		this.areaWidth = areaWidth;
		this.areaHeight = areaHeight;
		this.displayName = disName;
	}
}
