/**
 * Holds a role's type and level, both -1 unless set by the two-argument constructor, and maps
 * small ids to display data: head icon paths and names for ids 0 to 2, party-wide stat bonus
 * descriptions for ids 0 to 7.
 */
public class RoleElement {
	int typeId = -1;
	int level = -1;
	public RoleElement(){
		
	}
	
	public RoleElement(int type,int spec){
		typeId = type;
		level = spec;
	}
	
	String getIconPath(int id){
		// Ids outside the cases yield the empty string here and in the other two lookups.
		String str = "";
		switch (id) {

		case 0:
			str = "/head/ling.png";
			break;

		case 1:
			str = "/head/jing.png";
			break;

		case 2:
			str = "/head/ying.png";
			break;
		}
		return str;
	}
	
	String getBonusText(int bonusId){
		String str = "";
		switch (bonusId) {

		case 0:
			str = "全员物理防御上升20%";
			break;

		case 1:
			str = "全员智力上升20%";
			break;

		case 2:
			str = "全员速度上升30%";
			break;

		case 3:
			str = "全员魔法上升25%";
			break;

		case 4:
			str = "全员生命上升25%";
			break;

		case 5:
			str = "全员爆击上升20%";
			break;

		case 6:
			str = "全员力量上升20%";
			break;

		case 7:
			str = "全员魔法防御上升20%";
			break;
		}
		return str;
	}
	
	String getRoleName(int id){
		String str = "";
		switch (id) {

		case 0:
			str = "墨灵";
			break;

		case 1:
			str = "巫马镜";
			break;

		case 2:
			str = "九方盈";
			break;
			
		
			
		}
		return str;
	}
}
