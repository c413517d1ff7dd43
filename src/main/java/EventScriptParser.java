/*
 * Turns map script text into game objects and event entities on a GameScreen. loadMapScript,
 * loadMapEvents and loadMapStatic read one resource per map and pass it to applyScript.
 * applyScript sets map-wide flags and picks phase blocks by task state, sending each block through
 * parseScript, which creates actors, areas, boxes and sprites and then attaches event blocks to
 * them. An event block becomes a Vector of header strings followed by groups of Entity objects
 * that parseEvent builds from '@eid' pieces. Everything is written straight into shared scene
 * lists, so the role and area sections must be parsed before the event sections that look their
 * owners up by id.
 */
import java.util.Vector;

/**
 * The only field is the scene reference, and every parse method reads its input afresh with
 * indexOf and substring. There is no error return: malformed text can throw from substring or
 * Integer.parseInt.
 */
public class EventScriptParser
{
    /**
     * Scene that receives every parsed actor, area, box, sprite and setting, and whose lists
     * findById searches.
     */
    GameScreen scene;

    /**
     * Only stores the scene; nothing is parsed until a load or parse method is called.
     */
    public EventScriptParser(GameScreen gamescreen)
    {
        scene = gamescreen;
    }

    /** 01: 根 据 id 值 ， 查 找 给 定 地 图 中 有 唯 一 id 值 的 对 象 */
    RecordTable findById(int id, int type)
    {
        int k;
        // Type 16 searches the map's actors and type 50 searches the areas in scene.achievements;
        // any other type returns null. With type 16, id 1 always gives scene.activeMember, even
        // when actors is empty. A match compares the object's height field with id and returns the
        // first hit, so a duplicate id resolves to the earlier entry. A miss returns null, and
        // callers such as parseEvent store that result in events as is.
        if(type == 16)
        {
            if(id == 1)
                return scene.activeMember;
            if(scene.actors == null || scene.actors.length <= 0)
                return null;
            for(k = 0; k < scene.actors.length; k++)
            {
                RecordTable role = scene.actors[k];
                if(role.height == id)
                    return role;
            }

            return null;
        }
        if(type == 50)
        {
            // scene.achievements is read without a null check, so it must exist before an area lookup
            // runs.
            int count = scene.achievements.size();
        // Same first-match rule as for actors, applied to the Vector that parseArea fills.
        for (int i = 0; i < count; i++) {
            RecordTable area = (RecordTable) scene.achievements.elementAt(i);
            if (area.height == id) {
                return area;
            }
        }
    }
    // Reached for any type other than 16 or 50, and when no area matches.
    return null;
}

    /** 02 : 解 析 出 每 一 个 字 符 串 变 成 与 之 对 应 的 事 件 类 */
    Entity parseEvent(String script, RecordTable fallback)
    {
        // Builds one Entity from a single '@eid=NAME|...' piece by comparing NAME with a fixed
        // chain of names. Each branch pulls its parameters with indexOf and substring and passes
        // them, with a fixed numeric code, to an Entity, LabelItem, ListEntry, ChoiceItem,
        // PositionedAction, BonusItem or MenuItem. fallback is the record of the object that owns
        // the event block and is used when an @mID field is left empty. An unknown name yields
        // null. Some branches act during parsing: two create monsters through scene.createMonster,
        // one draws a random item id and one writes GameScreen.volume.
        String eventName;
        Entity entity;
        // 获取事件关键字，即@eid=和"|"符号中间的字符串
        int nameStart = script.indexOf("=", script.indexOf("@eid", 0));
        int nameEnd = script.indexOf("|", nameStart);
        String eventParams;
        // 事件参数字段（"=" 之后的全部内容）
        if (nameEnd == -1) {
            nameEnd = script.length();
            eventParams = "";
        } else {
            eventParams = script.substring(nameStart + 1, script.length());
        }
        // The name is compared case-sensitively with the literals below, so spelling in scripts
        // must match exactly.
        eventName = script.substring(nameStart + 1, nameEnd);
        if (eventName.equals("MOVIE_ON")) { // 具 体 事 件 字 符 串 为 @eid=MOVIE_ON
            entity = new Entity(1);
        }
        else if (eventName.equals("MOVIE_OFF")) { // 具 体 事 件 字 符 串 为 @eid=MOVIE_OFF
            entity = new Entity(2);
        }
        else if (eventName.equals("AUTOHINT_EVENT")) { // 取 参 数 中 第 一 个 = 号 之 后 的 内 容 作 为 图 片 名
            // eventParams begins with the name, so the first '=' is the one after the first tag
            // that follows it. Everything from there to the end of the piece becomes the image
            // name.
            String imagePath = eventParams.substring(eventParams.indexOf("=", 0) + 1, eventParams.length());
            entity = new LabelItem(5, imagePath, null);
        }
        else if (eventName.equals("EFFECT_POET_EVENT")) { 	 // 具 体 事 件 字 符 串 为 @eid=EFFECT_POET_EVENT|@str= 要 显 示 的 文 字 串 |@path= 图 片 路 径 |@speed= 移 动 速 度
            // Each tag search starts from the previous field, so the order @str, @path, @speed is
            // required. @str and @path must each be closed by '|', and @speed runs to the end of
            // the piece and must be an integer.
            int stringStart = eventParams.indexOf("@str=", 0);
            stringStart = eventParams.indexOf("=", stringStart);
            int stringEnd = eventParams.indexOf("|", stringStart);
            String text = eventParams.substring(stringStart + 1, stringEnd);
            int pathStart = eventParams.indexOf("@path=", stringEnd);
            pathStart = eventParams.indexOf("=", pathStart);
            int pathEnd = eventParams.indexOf("|", pathStart);
            String imagePath = eventParams.substring(pathStart + 1, pathEnd);
            int speedStart = eventParams.indexOf("@speed=", pathStart);
            speedStart = eventParams.indexOf("=", speedStart);
            String speedText = eventParams.substring(speedStart + 1, eventParams.length());
            int speed = Integer.parseInt(speedText);
            entity = new LabelItem(69, text, imagePath, speed);
        }
        else if (eventName.equals("SET_MONSTER_ITEM_ARRAY")) 	 // 具 体 事 件 字 符 串 为 @eid=SET_MONSTER_ITEM_ARRAY|@mID= 怪 物 id|@item= 道 具 id
        {
            // The @mID value is parsed as one integer and must end at a '|'. The @item value stays
            // a string and runs to the end of the piece.
            int idStart = eventParams.indexOf("@mID=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String idList = eventParams.substring(idStart + 1, idEnd);
            int itemStart = eventParams.indexOf("@item=", idStart);
            itemStart = eventParams.indexOf("=", itemStart);
            String itemId = eventParams.substring(itemStart + 1, eventParams.length());
            entity = new LabelItem(68, Integer.parseInt(idList), itemId);
        }
        else if (eventName.equals("CHANGEHEAD_EVENT")) { 	 // 具 体 事 件 字 符 串 为 @eid=CHANGEHEAD_EVENT|@mID=100|@path= 图 片 路 径
            // The actor is looked up among the actors (type 16), so id 1 picks scene.activeMember.
            // An unknown id leaves a null record in the LabelItem. @path runs to the end of the
            // piece.
            int idStart = eventParams.indexOf("@mID=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            int pathStart = eventParams.indexOf("@path=", idStart);
            pathStart = eventParams.indexOf("=", pathStart);
            String imagePath = eventParams.substring(pathStart + 1, eventParams.length());
            RecordTable record = findById(Integer.parseInt(objId), 16);
            entity = new LabelItem(67, imagePath, record);
        }
        else if (eventName.equals("CHANGEMAPMAN_EVENT")) { 	 // 具 体 事 件 字 符 串 为 @eid=CHANGEMAPMAN_EVENT|@mID=100|@mapManID=1
            // The second tag is matched together with its leading '|' ('|@mapManID='), and its
            // value, which runs to the end of the piece, must be an integer.
            int idStart = eventParams.indexOf("@mID=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            int objId = Integer.parseInt(eventParams.substring(idStart + 1, idEnd));
            int mapStart = eventParams.indexOf("|@mapManID=", idStart);
            mapStart = eventParams.indexOf("=", mapStart);
            String mapId = eventParams.substring(mapStart + 1, eventParams.length());
            RecordTable record = findById(objId, 16);
            entity = new ListEntry(66, Integer.parseInt(mapId), record);
        }
        else if (eventName.equals("BAOZHOGN_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=BAOZHOGN_EVENT|@path= 图 片 路 径
            // The image path runs from the '=' after @path to the end of the piece.
            int pathStart = eventParams.indexOf("@path=", 0);
            pathStart = eventParams.indexOf("=", pathStart);
            String imagePath = eventParams.substring(pathStart + 1, eventParams.length());
            entity = new LabelItem(65, imagePath, null);
        }
        else if (eventName.equals("FLASH_SCREEN_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=FLASH_SCREEN_EVENT
            entity = new Entity(10);
        }
        else if (eventName.equals("SHINE_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=SHINE_EVENT|@mID=1
            // Only the prefix '@mID' is searched. The value after its '=' runs to the end of the
            // piece, so nothing may follow it, and 0 fills the ListEntry's integer slot.
            int idStart = eventParams.indexOf("@mID", 0);
            idStart = eventParams.indexOf("=", idStart);
            String objId = eventParams.substring(idStart + 1, eventParams.length());
            RecordTable record = findById(Integer.parseInt(objId), 16);
            entity = new ListEntry(59, 0, record);
        }
        else if (eventName.equals("SET_MANISCANSEE_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=SET_MANISCANSEE_EVENT|@mID=1|@is=F
            int idStart = eventParams.indexOf("@mID=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            RecordTable record = findById(Integer.parseInt(objId), 16);
            int flagStart = eventParams.indexOf("|@is=", idStart);
            flagStart = eventParams.indexOf("=", flagStart);
            String flag = eventParams.substring(flagStart + 1, eventParams.length());
            // Only the exact text 'T' gives 1; 'F', 't' or any other text gives 0.
            int visibleFlag = 0;
            if (flag.equals("T")) {
                visibleFlag = 1;
            }
            entity = new ListEntry(60, visibleFlag, record);
        }
        else if (eventName.equals("DAOGUANG_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=DAOGUANG_EVENT
            entity = new Entity(61);
        }
        else if (eventName.equals("EFFECT_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=EFFECT_EVENT|@a= 数 值
            // The code 62 built here is also the one parseEvents inserts, with a random value,
            // ahead of scene-changing events.
            int flagStart = eventParams.indexOf("@a=", 0);
            flagStart = eventParams.indexOf("=", flagStart);
            String flag = eventParams.substring(flagStart + 1, eventParams.length());
            int flagValue = Integer.parseInt(flag);
            entity = new ListEntry(62, flagValue);
        }
        else if (eventName.equals("SPEAK_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=SPEAK_EVENT|@mID= 人 物 精 灵 ID ，对 话 旁 白 时 为 空|@blackScreen
            // An empty or blank @mID makes fallback, the owner of the event block, the speaker.
            // The @mID field still needs its closing '|'.
            int idStart = eventParams.indexOf("@mID", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            RecordTable record;
            if (objId.trim().equals("")) {
                record = fallback;
            } else {
                record = findById(Integer.parseInt(objId), 16);
            }
            // The spoken text is everything after the first '=' past that '|', up to the end of
            // the piece. Example: '@eid=SPEAK_EVENT|@mID=4|x=Hi there' gives actor 4 and the text
            // 'Hi there'.
            int textStart = eventParams.indexOf("=", idEnd);
            String text = eventParams.substring(textStart + 1, eventParams.length());
            entity = new LabelItem(0, text, record);
            // Both markers are found anywhere in the piece: '@isTurn=F' clears visible and
            // '@blackScreen' sets selected on the LabelItem. Without them the constructor's values
            // stay.
            if (eventParams.indexOf("@isTurn=F", 0) != -1) {
                ((LabelItem) entity).visible = false;
            }
            if (eventParams.indexOf("@blackScreen", 0) != -1) {
                ((LabelItem) entity).selected = true;
            }
        }
        else if (eventName.equals("NPCMOVE_EVENT")) 	// 具 体 事 件 字 符 串 为 @eid=NPCMOVE_EVENT|@x=1|@y=1|@mID=1|@isT=F|@isF=T
        {
            // x and y are tile coordinates that GameScreen.toPixelX/Y convert to pixels. @x, @y,
            // @mID and @isT must each end with '|', while @isF may close the piece.
            int xStart = eventParams.indexOf("@x=", 0);
            xStart = eventParams.indexOf("=", xStart);
            int xEnd = eventParams.indexOf("|", xStart);
            String xValue = eventParams.substring(xStart + 1, xEnd);
            int x = Integer.parseInt(xValue);
            int yStart = eventParams.indexOf("@y=", 0);
            yStart = eventParams.indexOf("=", yStart);
            int yEnd = eventParams.indexOf("|", yStart);
            String yValue = eventParams.substring(yStart + 1, yEnd);
            int y = Integer.parseInt(yValue);
            int idStart = eventParams.indexOf("@mID=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            RecordTable record;
            if (objId.trim().equals("")) {
                record = fallback;
            } else {
                record = findById(Integer.parseInt(objId), 16);
            }
            int trueStart = eventParams.indexOf("@isT=", 0);
            trueStart = eventParams.indexOf("=", trueStart);
            int trueEnd = eventParams.indexOf("|", trueStart);
            String trueFlag = eventParams.substring(trueStart + 1, trueEnd);
            // Only 'T' sets the flag; any other text, including 'F', leaves it false.
            boolean isTValue = false;
            if (trueFlag.equals("T")) {
                isTValue = true;
            } else if (trueFlag.equals("F")) {
                isTValue = false;
            }
            int falseStart = eventParams.indexOf("@isF=", 0);
            falseStart = eventParams.indexOf("=", falseStart);
            int falseEnd = eventParams.indexOf("|", falseStart);
            if (falseEnd == -1) {
                falseEnd = eventParams.length();
            }
            String falseFlag = eventParams.substring(falseStart + 1, falseEnd);
            boolean isFValue = false;
            if (falseFlag.equals("T")) {
                isFValue = true;
            } else if (falseFlag.equals("F")) {
                isFValue = false;
            }
            entity = new ChoiceItem(3, GameScreen.toPixelX(x), GameScreen.toPixelY(y), record, isTValue, isFValue);
        }
        else if (eventName.equals("STARTQUAKE_EVENT")) {	// 具 体 事 件 字 符 串 为 @eid=STARTQUAKE_EVENT
        entity = new Entity(8);
    }
        else if (eventName.equals("FocusMoveEvent")) 	// 具 体 事 件 字 符 串 为 @eid=FocusMoveEvent|@x=坐 标 |@y= 坐 标 |@speed= 速 度 |@isT=T
        {
            // Uses the same tile-to-pixel conversion as NPCMOVE_EVENT. @x, @y and @speed need a
            // closing '|', @isT may end the piece, and only 'T' makes it true.
            int xStart = eventParams.indexOf("@x=", 0);
            xStart = eventParams.indexOf("=", xStart);
            int xEnd = eventParams.indexOf("|", xStart);
            String xValue = eventParams.substring(xStart + 1, xEnd);
            int x = Integer.parseInt(xValue);
            int yStart = eventParams.indexOf("@y=", 0);
            yStart = eventParams.indexOf("=", yStart);
            int yEnd = eventParams.indexOf("|", yStart);
            String yValue = eventParams.substring(yStart + 1, yEnd);
            int y = Integer.parseInt(yValue);
            int speedStart = eventParams.indexOf("@speed=", 0);
            speedStart = eventParams.indexOf("=", speedStart);
            int speedEnd = eventParams.indexOf("|", speedStart);
            String speedValue = eventParams.substring(speedStart + 1, speedEnd);
            int speed = Integer.parseInt(speedValue);
            int flagStart = eventParams.indexOf("@isT=", 0);
            flagStart = eventParams.indexOf("=", flagStart);
            int flagEnd = eventParams.indexOf("|", flagStart);
            if (flagEnd == -1) {
                flagEnd = eventParams.length();
            }
            String flag = eventParams.substring(flagStart + 1, flagEnd);
            boolean isTValue = false;
            if (flag.equals("T")) {
                isTValue = true;
            } else if (flag.equals("F")) {
                isTValue = false;
            }
            entity = new PositionedAction(6, GameScreen.toPixelX(x), GameScreen.toPixelY(y), speed, isTValue);
        }
        else if (eventName.equals("STOPQUAKE_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=STOPQUAKE_EVENT
            entity = new Entity(9);
        }
        else if (eventName.equals("RECOVER_MONSTER_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=RECOVER_MONSTER_EVENT|@a=0
            // Pattern shared by the id-only events that follow: find the tag, take the value after
            // its '=' up to the next '|' or the end of the piece, and parse it as an integer. Only
            // the code passed to ListEntry changes (74 here, 73 for REMOVE_MONSTER_EVENT).
            int idStart = eventParams.indexOf("@a=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            if (idEnd == -1) {
                idEnd = eventParams.length();
            }
            String idText = eventParams.substring(idStart + 1, idEnd);
            int monsterId = Integer.parseInt(idText);
            entity = new ListEntry(74, monsterId);
        }
        else if (eventName.equals("REMOVE_MONSTER_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=REMOVE_MONSTER_EVENT|@a=0
            int idStart = eventParams.indexOf("@a=", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            if (idEnd == -1) {
                idEnd = eventParams.length();
            }
            String idText = eventParams.substring(idStart + 1, idEnd);
            int monsterId = Integer.parseInt(idText);
            entity = new ListEntry(73, monsterId);
        }
        else if (eventName.equals("RECOVER_MAP_ROLE_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=RECOVER_MAP_ROLE_EVENT|@a=1|@mapID=1
            // Both @a and @mapID are searched from the start of the parameters, so their order
            // does not matter. Both must be integers.
            int objStart = eventParams.indexOf("@a=", 0);
            objStart = eventParams.indexOf("=", objStart);
            int objEnd = eventParams.indexOf("|", objStart);
            if (objEnd == -1) {
                objEnd = eventParams.length();
            }
            int objId = Integer.parseInt(eventParams.substring(objStart + 1, objEnd));
            int mapStart = eventParams.indexOf("@mapID=", 0);
            mapStart = eventParams.indexOf("=", mapStart);
            int mapEnd = eventParams.indexOf("|", mapStart);
            if (mapEnd == -1) {
                mapEnd = eventParams.length();
            }
            int mapId = Integer.parseInt(eventParams.substring(mapStart + 1, mapEnd));
            entity = new ListEntry(78, objId, mapId);
        }
        else if (eventName.equals("RECOVER_ROLL_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=RECOVER_ROLL_EVENT|@a=1
            int objStart = eventParams.indexOf("@a=", 0);
            objStart = eventParams.indexOf("=", objStart);
            int objEnd = eventParams.indexOf("|", objStart);
            if (objEnd == -1) {
                objEnd = eventParams.length();
            }
            int objId = Integer.parseInt(eventParams.substring(objStart + 1, objEnd));
            entity = new ListEntry(71, objId);
        }
        else if (eventName.equals("SET_FLY_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=SET_FLY_EVENT|@a=true
            // Only the exact text 'true' gives 1. The value runs to the end of the piece, so it
            // must be the last field.
            int flagStart = eventParams.indexOf("@a=", 0);
            flagStart = eventParams.indexOf("=", flagStart);
            String flag = eventParams.substring(flagStart + 1, eventParams.length());
            int flagValue = 0;
            if (flag.equals("true")) {
                flagValue = 1;
            }
            entity = new ListEntry(72, flagValue);
        }
        else if (eventName.equals("DEL_MAP_ROLE_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=DEL_MAP_ROLE_EVENT|@a=1|@mapID=1001
            // Parsed the same way as RECOVER_MAP_ROLE_EVENT but built with code 77.
            int objStart = eventParams.indexOf("@a=", 0);
            objStart = eventParams.indexOf("=", objStart);
            int objEnd = eventParams.indexOf("|", objStart);
            if (objEnd == -1) {
                objEnd = eventParams.length();
            }
            int objId = Integer.parseInt(eventParams.substring(objStart + 1, objEnd));
            int mapStart = eventParams.indexOf("@mapID=", 0);
            mapStart = eventParams.indexOf("=", mapStart);
            int mapEnd = eventParams.indexOf("|", mapStart);
            if (mapEnd == -1) {
                mapEnd = eventParams.length();
            }
            int mapId = Integer.parseInt(eventParams.substring(mapStart + 1, mapEnd));
            entity = new ListEntry(77, objId, mapId);
        }
        else if (eventName.equals("DEL_ROLL_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=DEL_ROLL_EVENT|@a=1001
            int objStart = eventParams.indexOf("@a=", 0);
            objStart = eventParams.indexOf("=", objStart);
            int objEnd = eventParams.indexOf("|", objStart);
            if (objEnd == -1) {
                objEnd = eventParams.length();
            }
            int objId = Integer.parseInt(eventParams.substring(objStart + 1, objEnd));
            entity = new ListEntry(70, objId);
        }
        else if (eventName.equals("DEL_EVENT_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=DEL_EVENT_EVENT|@a=1001
            int eventStart = eventParams.indexOf("@a=", 0);
            eventStart = eventParams.indexOf("=", eventStart);
            int eventEnd = eventParams.indexOf("|", eventStart);
            if (eventEnd == -1) {
                eventEnd = eventParams.length();
            }
            int eventId = Integer.parseInt(eventParams.substring(eventStart + 1, eventEnd));
            entity = new ListEntry(11, eventId);
        }
        else if (eventName.equals("MOTION_EVENT")) {	// 具 体 事 件 字 符 串 为 @eid=MOTION_EVENT|@mID=1|@motionID=动 作 编 号
            // An empty @mID again selects fallback. The '@mID' prefix cannot match '@motionID'
            // because their third characters differ, so the two tags may come in either order,
            // provided @mID is closed by '|'.
            int idStart = eventParams.indexOf("@mID", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            RecordTable record;
            if (objId.trim().equals("")) {
                record = fallback;
            } else {
                record = findById(Integer.parseInt(objId), 16);
            }
            int posStart = eventParams.indexOf("@motionID", 0);
            posStart = eventParams.indexOf("=", posStart);
            int posEnd = eventParams.indexOf("|", posStart);
            if (posEnd == -1) {
                posEnd = eventParams.length();
            }
            String posText = eventParams.substring(posStart + 1, posEnd);
            entity = new ListEntry(13, Integer.parseInt(posText), record);
        }
        else if (eventName.equals("SET_SHADOW_SCREEN")) { 	// 具 体 事 件 字 符 串 为 @eid=SET_SHADOW_SCREEN|@a=true
            // The mapping is the reverse of SET_FLY_EVENT: 'true' gives 0 and any other text gives
            // 1. Only the prefix '@a' is searched, and its value runs to the end of the piece.
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String flag = eventParams.substring(idStart + 1, eventParams.length());
            int flagValue = 1;
            if (flag.equals("true")) {
                flagValue = 0;
            }
            entity = new ListEntry(90, flagValue);
        }
        else if (eventName.equals("MAN_TURN_EVENT")) 	// 具 体 事 件 字 符 串 为 @eid=MAN_TURN_EVENT|@mID= 空 字 符 为 主 角 ， 有 值 为 精 灵 指 定 id 值|@dir=up,down,left,right
        {
            // A non-empty @mID replaces the fallback parameter itself with the looked-up actor,
            // which may be null. An empty one keeps the block owner.
            int idStart = eventParams.indexOf("@mID", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            if (!objId.trim().equals("")) {
                fallback = findById(Integer.parseInt(objId), 16);
            }
            int dirStart = eventParams.indexOf("@dir", 0);
            dirStart = eventParams.indexOf("=", dirStart);
            int dirEnd = eventParams.indexOf("|", dirStart);
            if (dirEnd == -1) {
                dirEnd = eventParams.length();
            }
            String dirText = eventParams.substring(dirStart + 1, dirEnd);
            // The mapping is up 0, right 1, down 2, left -1. Unrecognised text keeps the starting
            // -1, so it behaves like left.
            int direction = -1;
            if (dirText.equals("up")) {
                direction = 0;
            } else if (dirText.equals("down")) {
                direction = 2;
            } else if (dirText.equals("left")) {
                direction = -1;
            } else if (dirText.equals("right")) {
                direction = 1;
            }
            entity = new ListEntry(14, direction, fallback);
        }
        else if (eventName.equals("DEL_BACKMAN_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=DEL_BACKMAN_EVENT|@a= 背 景 人 物 id 值
            // Id-only pattern, but the value runs to the end of the piece with no '|' check, so it
            // must be the last field. OPEN_MAPPOINT, SHOW_MONSTER, DEL_FOLLOW_NPC, ADD_FOLLOW_NPC,
            // ADD_EXP and ADD_BACKMAN below read their values the same way.
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String idText = eventParams.substring(idStart + 1, eventParams.length());
            int idValue = Integer.parseInt(idText);
            entity = new ListEntry(85, idValue);
        }
        else if (eventName.equals("OPEN_MAPPOINT_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=OPEN_MAPPOINT_EVENT|@a=1
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String idText = eventParams.substring(idStart + 1, eventParams.length());
            int idValue = Integer.parseInt(idText);
            entity = new ListEntry(92, idValue);
        }
        else if (eventName.equals("SHOW_MONSTER_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=SHOW_MONSTER_EVENT|@a=1
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String idText = eventParams.substring(idStart + 1, eventParams.length());
            int idValue = Integer.parseInt(idText);
            entity = new ListEntry(93, idValue);
        }
        else if (eventName.equals("SAVE_GAME_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=SAVE_GAME_EVENT
            entity = new Entity(91);
        }
        else if (eventName.equals("DEL_FOLLOW_NPC")) { 	// 具 体 事 件 字 符 串 为 @eid=DEL_FOLLOW_NPC|@a=1
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String idText = eventParams.substring(idStart + 1, eventParams.length());
            int idValue = Integer.parseInt(idText);
            entity = new ListEntry(88, idValue);
        }
        else if (eventName.equals("SET_ANI_PLAY")) { 	// 具 体 事 件 字 符 串 为 @eid=SET_ANI_PLAY|@ani= 动 画 名 字|@actID=0|@x=0|@y=0|@count=1
            // The animation name stays text. @actID, @x and @y must each end with '|', and @count
            // runs to the end. Unlike the move events, x and y go to ListEntry as written, without
            // toPixelX/Y.
            int aniStart = eventParams.indexOf("@ani", 0);
            aniStart = eventParams.indexOf("=", aniStart);
            int aniEnd = eventParams.indexOf("|", aniStart);
            String aniName = eventParams.substring(aniStart + 1, aniEnd);
            int actionStart = eventParams.indexOf("@actID", 0);
            actionStart = eventParams.indexOf("=", actionStart);
            int actionEnd = eventParams.indexOf("|", actionStart);
            String actionId = eventParams.substring(actionStart + 1, actionEnd);
            int xStart = eventParams.indexOf("@x=", 0);
            xStart = eventParams.indexOf("=", xStart);
            int xEnd = eventParams.indexOf("|", xStart);
            String x = eventParams.substring(xStart + 1, xEnd);
            int yStart = eventParams.indexOf("@y=", 0);
            yStart = eventParams.indexOf("=", yStart);
            int yEnd = eventParams.indexOf("|", yStart);
            String y = eventParams.substring(yStart + 1, yEnd);
            int countStart = eventParams.indexOf("@count=", 0);
            countStart = eventParams.indexOf("=", countStart);
            String count = eventParams.substring(countStart + 1, eventParams.length());
            entity = new ListEntry(89, aniName, Integer.parseInt(actionId), Integer.parseInt(x), Integer.parseInt(y), Integer.parseInt(count));
        }
        else if (eventName.equals("ADD_FOLLOW_NPC")) { 	// 具 体 事 件 字 符 串 为 @eid=ADD_FOLLOW_NPC|@a=1
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String idText = eventParams.substring(idStart + 1, eventParams.length());
            int idValue = Integer.parseInt(idText);
            entity = new ListEntry(87, idValue);
        }
        else if (eventName.equals("ADD_EXP_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=ADD_EXP_EVENT|@a= 经 验 值
            int expStart = eventParams.indexOf("@a", 0);
            expStart = eventParams.indexOf("=", expStart);
            String expText = eventParams.substring(expStart + 1, eventParams.length());
            int expValue = Integer.parseInt(expText);
            entity = new ListEntry(86, expValue);
        }
        else if (eventName.equals("ADD_BACKMAN_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=ADD_BACKMAN_EVENT|@a= 背 景 精 灵 id
            int idStart = eventParams.indexOf("@a", 0);
            idStart = eventParams.indexOf("=", idStart);
            String idText = eventParams.substring(idStart + 1, eventParams.length());
            int idValue = Integer.parseInt(idText);
            entity = new ListEntry(84, idValue);
        }
        else if (eventName.equals("MAN_WAITING_EVENT")) {	// 具 体 事 件 字 符 串 为 @eid=MAN_WAITING_EVENT|@mID= 人 物 精 灵 ID ，为 空 时 使 用 当 前 对 象|@frame= 动 画 帧 数
            // Same fallback rule as SPEAK_EVENT. @frame may close the piece and becomes the
            // ListEntry's integer with code 15.
            int idStart = eventParams.indexOf("@mID", 0);
            idStart = eventParams.indexOf("=", idStart);
            int idEnd = eventParams.indexOf("|", idStart);
            String objId = eventParams.substring(idStart + 1, idEnd);
            RecordTable record;
            if (objId.trim().equals("")) {
                record = fallback;
            } else {
                record = findById(Integer.parseInt(objId), 16);
            }
            int frameStart = eventParams.indexOf("@frame", 0);
            frameStart = eventParams.indexOf("=", frameStart);
            int frameEnd = eventParams.indexOf("|", frameStart);
            if (frameEnd == -1) {
                frameEnd = eventParams.length();
            }
            String frameText = eventParams.substring(frameStart + 1, frameEnd);
            entity = new ListEntry(15, Integer.parseInt(frameText), record);
        }
        else if (eventName.equals("GOTO_ITEMSHOP_EVENT")) { 	// 具 体 事 件 字 符 串 为 @eid=GOTO_ITEMSHOP_EVENT
            // Code 28 is one of the codes that make parseEvents put a random effect group before
            // the line's events.
            entity = new Entity(28);
        }
        else if (eventName.equals("STAGECHANGE_EVENT")) 	// 具 体 事 件 字 符 串 为 @eid=STAGECHANGE_EVENT|@stage=0|@dir=up,down,left,right|@x=0|@y=0
        {
            // @stage and @y may end the piece, but @dir and @x need a closing '|'. Direction
            // starts at 1, so unrecognised text behaves like 'right', unlike MAN_TURN_EVENT, where
            // the default is -1.
            int stageStart = eventParams.indexOf("@stage", 0);
            stageStart = eventParams.indexOf("=", stageStart);
            int stageEnd = eventParams.indexOf("|", stageStart);
            if (stageEnd == -1) {
                stageEnd = eventParams.length();
            }
            String stageText = eventParams.substring(stageStart + 1, stageEnd);
            int dirStart = eventParams.indexOf("@dir", 0);
            dirStart = eventParams.indexOf("=", dirStart);
            int dirEnd = eventParams.indexOf("|", dirStart);
            String dirText = eventParams.substring(dirStart + 1, dirEnd);
            int direction = 1;
            if (dirText.equals("up")) {
                direction = 0;
            } else if (dirText.equals("down")) {
                direction = 2;
            } else if (dirText.equals("left")) {
                direction = -1;
            } else if (dirText.equals("right")) {
                direction = 1;
            }
            // '@x' and '@y' are searched without '=' and from the start, so the first tag that
            // begins with those letters is used. BonusItem gets pixel coordinates.
            int xStart = eventParams.indexOf("@x", 0);
            xStart = eventParams.indexOf("=", xStart);
            int xEnd = eventParams.indexOf("|", xStart);
            String xValue = eventParams.substring(xStart + 1, xEnd);
            int x = Integer.parseInt(xValue);
            int yStart = eventParams.indexOf("@y", 0);
            yStart = eventParams.indexOf("=", yStart);
            int yEnd = eventParams.indexOf("|", yStart);
            if (yEnd == -1) {
                yEnd = eventParams.length();
            }
            String yValue = eventParams.substring(yStart + 1, yEnd);
            int y = Integer.parseInt(yValue);
            entity = new BonusItem(4, Integer.parseInt(stageText), direction, GameScreen.toPixelX(x), GameScreen.toPixelY(y));
        }
        else if (eventName.equals("GOTO_EVENT")){    // 具 体 事 件 字 符 串 为 @eid=GOTO_EVENT|@a= 关卡值
            // Uses the named constant GameScreen.ACTION_GOTO_PAGE rather than a literal code.
            int stageStart = eventParams.indexOf("@a", 0);
            stageStart = eventParams.indexOf("=", stageStart);
            int stageEnd = eventParams.indexOf("|", stageStart);
            if(stageEnd == -1)
                stageEnd = eventParams.length();
            String stageNum = eventParams.substring(stageStart + 1, stageEnd);
            entity = new ListEntry(GameScreen.ACTION_GOTO_PAGE, Integer.parseInt(stageNum));
        }
        else if (eventName.equals("GOTO_FIGHT_EVENT")){    //具体事件字符串为@eid=GOTO_FIGHT_EVENT|@win=跳转事件|@lose=跳转事件|@mID= 怪 物 精 灵 ID |@level= 怪 物 等 级 |@magic= 怪 物 技 能 |@attackID= 怪 物 攻 击 编 号
            // bCanReturn is false only when the text '@needHint' occurs anywhere in the
            // parameters. @win and @lose are searched from the start and may each end the piece.
            boolean bCanReturn = (eventParams.indexOf("@needHint", 0) == -1);
            int winIdStart = eventParams.indexOf("@win", 0);
            winIdStart = eventParams.indexOf("=", winIdStart);
            int winIdEnd = eventParams.indexOf("|", winIdStart);
            if(winIdEnd == -1)
                winIdEnd = eventParams.length();
            String winEventId = eventParams.substring(winIdStart + 1, winIdEnd);
            int loseIdStart = eventParams.indexOf("@lose", 0);
            loseIdStart = eventParams.indexOf("=", loseIdStart);
            int loseIdEnd = eventParams.indexOf("|", loseIdStart);
            if(loseIdEnd == -1)
                loseIdEnd = eventParams.length();
            String loseEventId = eventParams.substring(loseIdStart + 1, loseIdEnd);
            // Each '@mID' starts one monster. Its @level, |@magic= and |@attackID= fields are each
            // searched from the end of the field before, so they must follow in that order, and
            // the next monster is searched after attackID. Example:
            // '@mID=1|@level=3|@magic=|@attackID=|@mID=2|@level=5|@magic=4&6|@attackID=2' gives
            // monster 1 at level 3 with no magic and attack -1, then monster 2 at level 5 with
            // magic {4, 6} and attack 2.
            int monsterStart = eventParams.indexOf("@mID", 0);
            Vector vector = new Vector();
            while(monsterStart != -1){
                int monsterIdStart = eventParams.indexOf("=", monsterStart);
                int monsterIdEnd = eventParams.indexOf("|", monsterIdStart);
                if(monsterIdEnd == -1)
                    monsterIdEnd = eventParams.length();
                String monsterId = eventParams.substring(monsterIdStart + 1, monsterIdEnd);
                int levelStart = eventParams.indexOf("=", eventParams.indexOf("@level", monsterIdEnd));
                int levelEnd = eventParams.indexOf("|", levelStart);
                if(levelEnd == -1)
                    levelEnd = eventParams.length();
                String level = eventParams.substring(levelStart + 1, levelEnd);
                // The '|@magic=' and '|@attackID=' searches include the leading '|', which is
                // found at levelEnd and magicEnd themselves.
                int magicStart = eventParams.indexOf("=", eventParams.indexOf("|@magic=", levelEnd));
                int magicEnd = eventParams.indexOf("|", magicStart);
                if(magicEnd == -1)
                    magicEnd = eventParams.length();
                String magicText = eventParams.substring(magicStart + 1, magicEnd);
                int attackIdStart = eventParams.indexOf("=", eventParams.indexOf("|@attackID=", magicEnd));
                int attackIdEnd = eventParams.indexOf("|", attackIdStart);
                if(attackIdEnd == -1)
                    attackIdEnd = eventParams.length();
                int magicIds[] = null;
                // An empty magic field leaves magicIds null. Otherwise the text is split on '&'
                // and every part must be an integer; '4&6' becomes {4, 6}.
                if(magicText != null && !magicText.equals("")){
                    int nowPos = 0;
                    Vector parts = new Vector();
                    int magicCut;
                    while((magicCut = magicText.indexOf("&", nowPos)) != -1){
                        String single = magicText.substring(nowPos, magicCut);
                        parts.addElement(single);
                        nowPos = magicCut + 1;
                    }

                    parts.addElement(magicText.substring(nowPos, magicText.length()));
                    int size = parts.size();
                    magicIds = new int[size];
                    for(int n = 0; n < size; n++)
                        magicIds[n] = Integer.parseInt((String) parts.elementAt(n));

                }
                String attackIdText = eventParams.substring(attackIdStart + 1, attackIdEnd);
                // An empty attack field is kept as -1.
                int attackId = -1;
                if(attackIdText != null && !attackIdText.equals(""))
                    attackId = Integer.parseInt(attackIdText);
                int monsterLevel = Integer.parseInt(level);
                // scene.createMonster runs now, while the script is parsed, and fight monsters
                // always get 0 as the fifth argument.
                BattleMonster monster = scene.createMonster(Integer.parseInt(monsterId), monsterLevel, magicIds, attackId, 0);
                vector.addElement(monster);
                monsterStart = eventParams.indexOf("@mID", attackIdEnd);
            }

            // Code 38 is also one of those for which parseEvents inserts a random effect group
            // first. The win and lose values must be integers.
            entity = new ListEntry(38, vector, Integer.parseInt(winEventId), Integer.parseInt(loseEventId), bCanReturn);
        }
        else if(eventName.equals("IS_HAVE_ENOUGH_SW")){    //具体事件字符串为@eid=IS_HAVE_ENOUGH_SW|@a= 数值 |@yes= 事件索引 |@no= 事件索引 
            // Shared three-field pattern: @a gives the value, and @yes and @no give event indexes.
            // Each value ends at the next '|' or the end of the piece, and each tag is searched
            // from the start, so any order works. The same pattern, with other codes, serves
            // IS_HAVE_PERCENT_VIEW, IS_HAVE_LEVEL_MONSTER, IS_HAVE_ENOUGH_MONEY, IS_ALLLEVEL_FINE,
            // IS_HAVE_ENOUGH_MONSTER_COUNT, IS_HAVE_ITEM and IS_HAVE_MONSTER.
            int eventIdStart = eventParams.indexOf("@a", 0);
            eventIdStart = eventParams.indexOf("=", eventIdStart);
            int eventIdEnd = eventParams.indexOf("|", eventIdStart);
            if(eventIdEnd == -1)
                eventIdEnd = eventParams.length();
            String eventId = eventParams.substring(eventIdStart + 1, eventIdEnd);
            int yesIdStart = eventParams.indexOf("@yes", 0);
            yesIdStart = eventParams.indexOf("=", yesIdStart);
            int yesIdEnd = eventParams.indexOf("|", yesIdStart);
            if(yesIdEnd == -1)
                yesIdEnd = eventParams.length();
            String yesEventId = eventParams.substring(yesIdStart + 1, yesIdEnd);
            int noIdStart = eventParams.indexOf("@no", 0);
            noIdStart = eventParams.indexOf("=", noIdStart);
            int noIdEnd = eventParams.indexOf("|", noIdStart);
            if(noIdEnd == -1)
                noIdEnd = eventParams.length();
            String noEventId = eventParams.substring(noIdStart + 1, noIdEnd);
            entity = new ListEntry(53, Integer.parseInt(eventId), Integer.parseInt(yesEventId), Integer.parseInt(noEventId));
        }
        else if(eventName.equals("IS_HAVE_PERCENT_VIEW")){    //具体事件字符串为@eid=IS_HAVE_PERCENT_VIEW|@a= 数值 |@yes= 事件索引 |@no= 事件索引 
            int percentStart = eventParams.indexOf("@a", 0);
            percentStart = eventParams.indexOf("=", percentStart);
            int percentEnd = eventParams.indexOf("|", percentStart);
            if(percentEnd == -1)
                percentEnd = eventParams.length();
            String percent = eventParams.substring(percentStart + 1, percentEnd);
            int yesPercentStart = eventParams.indexOf("@yes", 0);
            yesPercentStart = eventParams.indexOf("=", yesPercentStart);
            int yesPercentEnd = eventParams.indexOf("|", yesPercentStart);
            if(yesPercentEnd == -1)
                yesPercentEnd = eventParams.length();
            String yesPercentText = eventParams.substring(yesPercentStart + 1, yesPercentEnd);
            int noPercentStart = eventParams.indexOf("@no", 0);
            noPercentStart = eventParams.indexOf("=", noPercentStart);
            int noPercentEnd = eventParams.indexOf("|", noPercentStart);
            if(noPercentEnd == -1)
                noPercentEnd = eventParams.length();
            String noPercentText = eventParams.substring(noPercentStart + 1, noPercentEnd);
            entity = new ListEntry(52, Integer.parseInt(percent), Integer.parseInt(yesPercentText), Integer.parseInt(noPercentText));
        }
        else if(eventName.equals("IS_HAVE_LEVEL_MONSTER")){    //具体事件字符串为@eid=IS_HAVE_LEVEL_MONSTER|@a= 数值 |@yes= 事件索引 |@no= 事件索引 
            int levelStart = eventParams.indexOf("@a", 0);
            levelStart = eventParams.indexOf("=", levelStart);
            int levelEnd = eventParams.indexOf("|", levelStart);
            if(levelEnd == -1)
                levelEnd = eventParams.length();
            String level = eventParams.substring(levelStart + 1, levelEnd);
            int yesLevelStart = eventParams.indexOf("@yes", 0);
            yesLevelStart = eventParams.indexOf("=", yesLevelStart);
            int yesLevelEnd = eventParams.indexOf("|", yesLevelStart);
            if(yesLevelEnd == -1)
                yesLevelEnd = eventParams.length();
            String yesLevelText = eventParams.substring(yesLevelStart + 1, yesLevelEnd);
            int noLevelStart = eventParams.indexOf("@no", 0);
            noLevelStart = eventParams.indexOf("=", noLevelStart);
            int noLevelEnd = eventParams.indexOf("|", noLevelStart);
            if(noLevelEnd == -1)
                noLevelEnd = eventParams.length();
            String noLevelText = eventParams.substring(noLevelStart + 1, noLevelEnd);
            entity = new ListEntry(46, Integer.parseInt(level), Integer.parseInt(yesLevelText), Integer.parseInt(noLevelText));
        }
        else if(eventName.equals("IS_HAVE_ENOUGH_MONEY")){    //具体事件字符串为@eid=IS_HAVE_ENOUGH_MONEY|@a= 金钱数 |@yes= 事件索引 |@no= 事件索引 
            int moneyStart = eventParams.indexOf("@a", 0);
            moneyStart = eventParams.indexOf("=", moneyStart);
            int moneyEnd = eventParams.indexOf("|", moneyStart);
            if(moneyEnd == -1)
                moneyEnd = eventParams.length();
            String money = eventParams.substring(moneyStart + 1, moneyEnd);
            int yesMoneyStart = eventParams.indexOf("@yes", 0);
            yesMoneyStart = eventParams.indexOf("=", yesMoneyStart);
            int yesMoneyEnd = eventParams.indexOf("|", yesMoneyStart);
            if(yesMoneyEnd == -1)
                yesMoneyEnd = eventParams.length();
            String yesMoneyText = eventParams.substring(yesMoneyStart + 1, yesMoneyEnd);
            int noMoneyStart = eventParams.indexOf("@no", 0);
            noMoneyStart = eventParams.indexOf("=", noMoneyStart);
            int noMoneyEnd = eventParams.indexOf("|", noMoneyStart);
            if(noMoneyEnd == -1)
                noMoneyEnd = eventParams.length();
            String noMoneyText = eventParams.substring(noMoneyStart + 1, noMoneyEnd);
            entity = new ListEntry(47, Integer.parseInt(money), Integer.parseInt(yesMoneyText), Integer.parseInt(noMoneyText));
        }
        else if(eventName.equals("SEND_SMS_EVENT")){    //具体事件字符串为@eid=SEND_SMS_EVENT|@yes= 事件索引 |@no= 事件索引 |@count
            // @yes and @no become event indexes, and the ListEntry's value slot is fixed at 0.
            int yesSmsStart = eventParams.indexOf("@yes", 0);
            yesSmsStart = eventParams.indexOf("=", yesSmsStart);
            int yesSmsEnd = eventParams.indexOf("|", yesSmsStart);
            if(yesSmsEnd == -1)
                yesSmsEnd = eventParams.length();
            String yesSmsText = eventParams.substring(yesSmsStart + 1, yesSmsEnd);
            int noSmsStart = eventParams.indexOf("@no", 0);
            noSmsStart = eventParams.indexOf("=", noSmsStart);
            int noSmsEnd = eventParams.indexOf("|", noSmsStart);
            if(noSmsEnd == -1)
                noSmsEnd = eventParams.length();
            String noSmsText = eventParams.substring(noSmsStart + 1, noSmsEnd);
            // Whether '@count' is present is not stored in the entity. It sets the static
            // GameScreen.volume at parse time to 2 when present and 1 when absent, so the last
            // SEND_SMS_EVENT parsed decides the value.
            int smsCountStart = eventParams.indexOf("@count", 0);
            if(smsCountStart == -1)
                GameScreen.volume = 1;
            else
                GameScreen.volume = 2;
            entity = new ListEntry(35, 0, Integer.parseInt(yesSmsText), Integer.parseInt(noSmsText));
        }
        else if(eventName.equals("IS_ALLLEVEL_FINE")){    //具体事件字符串为@eid=IS_ALLLEVEL_FINE|@a= 数值 |@yes= 事件索引 |@no= 事件索引 
            int levelTotalStart = eventParams.indexOf("@a", 0);
            levelTotalStart = eventParams.indexOf("=", levelTotalStart);
            int levelTotalEnd = eventParams.indexOf("|", levelTotalStart);
            if(levelTotalEnd == -1)
                levelTotalEnd = eventParams.length();
            String levelTotal = eventParams.substring(levelTotalStart + 1, levelTotalEnd);
            int yesTotalStart = eventParams.indexOf("@yes", 0);
            yesTotalStart = eventParams.indexOf("=", yesTotalStart);
            int yesTotalEnd = eventParams.indexOf("|", yesTotalStart);
            if(yesTotalEnd == -1)
                yesTotalEnd = eventParams.length();
            String yesTotalText = eventParams.substring(yesTotalStart + 1, yesTotalEnd);
            int noTotalStart = eventParams.indexOf("@no", 0);
            noTotalStart = eventParams.indexOf("=", noTotalStart);
            int noTotalEnd = eventParams.indexOf("|", noTotalStart);
            if(noTotalEnd == -1)
                noTotalEnd = eventParams.length();
            String noTotalText = eventParams.substring(noTotalStart + 1, noTotalEnd);
            entity = new ListEntry(75, Integer.parseInt(levelTotal), Integer.parseInt(yesTotalText), Integer.parseInt(noTotalText));
        }
        else if(eventName.equals("ADD_SW_EVENT")){    //具体事件字符串为@eid=ADD_SW_EVENT|@a= 数值 
            int eventAddStart = eventParams.indexOf("@a", 0);
            eventAddStart = eventParams.indexOf("=", eventAddStart);
            int eventAddEnd = eventParams.indexOf("|", eventAddStart);
            if(eventAddEnd == -1)
                eventAddEnd = eventParams.length();
            String addEventText = eventParams.substring(eventAddStart + 1, eventAddEnd);
            entity = new ListEntry(82, Integer.parseInt(addEventText));
        }
        else if(eventName.equals("IS_HAVE_ENOUGH_MONSTER_COUNT")){    //具体事件字符串为@eid=IS_HAVE_ENOUGH_MONSTER_COUNT|@a= 怪物数量 |@yes= 事件索引 |@no= 事件索引 
            int monsterCountStart = eventParams.indexOf("@a", 0);
            monsterCountStart = eventParams.indexOf("=", monsterCountStart);
            int monsterCountEnd = eventParams.indexOf("|", monsterCountStart);
            if(monsterCountEnd == -1)
                monsterCountEnd = eventParams.length();
            String monsterCount = eventParams.substring(monsterCountStart + 1, monsterCountEnd);
            int yesMonsterStart = eventParams.indexOf("@yes", 0);
            yesMonsterStart = eventParams.indexOf("=", yesMonsterStart);
            int yesMonsterEnd = eventParams.indexOf("|", yesMonsterStart);
            if(yesMonsterEnd == -1)
                yesMonsterEnd = eventParams.length();
            String yesMonsterText = eventParams.substring(yesMonsterStart + 1, yesMonsterEnd);
            int noMonsterStart = eventParams.indexOf("@no", 0);
            noMonsterStart = eventParams.indexOf("=", noMonsterStart);
            int noMonsterEnd = eventParams.indexOf("|", noMonsterStart);
            if(noMonsterEnd == -1)
                noMonsterEnd = eventParams.length();
            String noMonsterText = eventParams.substring(noMonsterStart + 1, noMonsterEnd);
            entity = new ListEntry(57, Integer.parseInt(monsterCount), Integer.parseInt(yesMonsterText), Integer.parseInt(noMonsterText));
        }
        else if(eventName.equals("DEL_DIF_ITEM")){    //具体事件字符串为@eid=DEL_DIF_ITEM|@a= 道 具 ID &数 量 ，道 具 ID &数 量
            // The @a value is a comma-separated list of 'id&count' pairs. The loop takes each pair
            // before a comma, and the tail after the last comma is parsed separately, so the list
            // must hold at least one pair, must not end with a comma, and every pair needs '&'.
            // Example: '3&2,7&1' gives itemIds {3, 7} and itemCounts {2, 1}.
            int listStart = eventParams.indexOf("@a", 0);
            listStart = eventParams.indexOf("=", listStart);
            int listEnd = eventParams.indexOf("|", listStart);
            if(listEnd == -1)
                listEnd = eventParams.length();
            String itemList = eventParams.substring(listStart + 1, listEnd);
            int pairStart = 0;
            Vector pairs = new Vector();
            int delItemCut;
            while((delItemCut = itemList.indexOf(",", pairStart)) != -1){
                String single = itemList.substring(pairStart, delItemCut);
                int delItemStarCut = single.indexOf("&", 0);
                String delItemID = single.substring(0, delItemStarCut);
                String delItemValue = single.substring(delItemStarCut + 1, single.length());
                int pair[] = {
                    Integer.parseInt(delItemID), Integer.parseInt(delItemValue)
                };
                pairs.addElement(pair);
                pairStart = delItemCut + 1;
            }
            String single = itemList.substring(pairStart, itemList.length());
            int delItemStarCut = single.indexOf("&", 0);
            String delItemID = single.substring(0, delItemStarCut);
            String delItemValue = single.substring(delItemStarCut + 1, single.length());
            int lastPair[] = {
                    Integer.parseInt(delItemID), Integer.parseInt(delItemValue)
            };
            pairs.addElement(lastPair);
            int size = pairs.size();
            int itemIds[] = new int[size];
            int itemCounts[] = new int[size];
            for(int i = 0; i < size; i++){
                int entry[] = (int[]) pairs.elementAt(i);
                itemIds[i] = entry[0];
                itemCounts[i] = entry[1];
            }
            // The last two arguments are 0 here, while IS_HAVE_DIF_ITEM fills them with its yes
            // and no indexes.
            entity = new ListEntry(80, itemIds, itemCounts, 0, 0);
        }
        else if(eventName.equals("IS_HAVE_DIF_ITEM")){    //具体事件字符串为@eid=IS_HAVE_DIF_ITEM|@a= 道 具 ID &数 量 ，道 具 ID &数 量|@yes= 事件索引 |@no= 事件索引 
            // Same pair list as DEL_DIF_ITEM, plus @yes and @no indexes searched from the start.
            int listStart = eventParams.indexOf("@a", 0);
            listStart = eventParams.indexOf("=", listStart);
            int listEnd = eventParams.indexOf("|", listStart);
            if(listEnd == -1)
                listEnd = eventParams.length();
            String itemList = eventParams.substring(listStart + 1, listEnd);
            int yesStart = eventParams.indexOf("@yes", 0);
            yesStart = eventParams.indexOf("=", yesStart);
            int yesEnd = eventParams.indexOf("|", yesStart);
            if(yesEnd == -1)
                yesEnd = eventParams.length();
            String yesText = eventParams.substring(yesStart + 1, yesEnd);
            int noStart = eventParams.indexOf("@no", 0);
            noStart = eventParams.indexOf("=", noStart);
            int noEnd = eventParams.indexOf("|", noStart);
            if(noEnd == -1)
                noEnd = eventParams.length();
            String noText = eventParams.substring(noStart + 1, noEnd);
            int pairStart = 0;
            Vector pairs = new Vector();
            int difEventCut;
            while((difEventCut = itemList.indexOf(",", pairStart)) != -1){
                String difEventSingle = itemList.substring(pairStart, difEventCut);
                int difEventStart = difEventSingle.indexOf("&", 0);
                String difEventID = difEventSingle.substring(0, difEventStart);
                String difEventValue = difEventSingle.substring(difEventStart + 1, difEventSingle.length());
                int pair[] = {
                    Integer.parseInt(difEventID), Integer.parseInt(difEventValue)
                };
                pairs.addElement(pair);
                pairStart = difEventCut + 1;
            }
            String difEventSingle = itemList.substring(pairStart, itemList.length());
            int difEventStart = difEventSingle.indexOf("&", 0);
            String difEventID = difEventSingle.substring(0, difEventStart);
            String difEventValue = difEventSingle.substring(difEventStart + 1, difEventSingle.length());
            int lastPair[] = {
                    Integer.parseInt(difEventID), Integer.parseInt(difEventValue)
            };
            pairs.addElement(lastPair);
            int difEventCount = pairs.size();
            int itemIds[] = new int[difEventCount];
            int itemCounts[] = new int[difEventCount];
            for(int i = 0; i < difEventCount; i++){
                int p[] = (int[]) pairs.elementAt(i);
                itemIds[i] = p[0];
                itemCounts[i] = p[1];
            }
            entity = new ListEntry(79, itemIds, itemCounts, Integer.parseInt(yesText), Integer.parseInt(noText));
        }
        else if(eventName.equals("IS_HAVE_COUNT_ITEM")){    //具体事件字符串为@eid=IS_HAVE_COUNT_ITEM|@a= 道具ID |@count= 道具数量|@yes= 事件索引 |@no= 事件索引 
            // @count is the one field here that needs a closing '|'; @a, @yes and @no may end the
            // piece.
            int itemIdStart = eventParams.indexOf("@a", 0);
            itemIdStart = eventParams.indexOf("=", itemIdStart);
            int itemIdEnd = eventParams.indexOf("|", itemIdStart);
            if(itemIdEnd == -1)
                itemIdEnd = eventParams.length();
            String itemId = eventParams.substring(itemIdStart + 1, itemIdEnd);
            int countStart = eventParams.indexOf("=", eventParams.indexOf("@count", 0));
            int countEnd = eventParams.indexOf("|", countStart);
            String countText = eventParams.substring(countStart + 1, countEnd);
            int yesCountItemStart = eventParams.indexOf("@yes", 0);
            yesCountItemStart = eventParams.indexOf("=", yesCountItemStart);
            int yesCountItemEnd = eventParams.indexOf("|", yesCountItemStart);
            if(yesCountItemEnd == -1)
                yesCountItemEnd = eventParams.length();
            String yesCountItemText = eventParams.substring(yesCountItemStart + 1, yesCountItemEnd);
            int noCountItemStart = eventParams.indexOf("@no", 0);
            noCountItemStart = eventParams.indexOf("=", noCountItemStart);
            int noCountItemEnd = eventParams.indexOf("|", noCountItemStart);
            if(noCountItemEnd == -1)
                noCountItemEnd = eventParams.length();
            String noCountItemText = eventParams.substring(noCountItemStart + 1, noCountItemEnd);
            entity = new ListEntry(76, Integer.parseInt(itemId), Integer.parseInt(countText), Integer.parseInt(yesCountItemText), Integer.parseInt(noCountItemText));
        }
        else if(eventName.equals("IS_HAVE_ITEM")){    //具体事件字符串为@eid=IS_HAVE_ITEM|@a= 道具ID|@yes= 事件索引 |@no= 事件索引 
            int itemIdStart = eventParams.indexOf("@a", 0);
            itemIdStart = eventParams.indexOf("=", itemIdStart);
            int itemIdEnd = eventParams.indexOf("|", itemIdStart);
            if(itemIdEnd == -1)
                itemIdEnd = eventParams.length();
            String itemId = eventParams.substring(itemIdStart + 1, itemIdEnd);
            int yesItemStart = eventParams.indexOf("@yes", 0);
            yesItemStart = eventParams.indexOf("=", yesItemStart);
            int yesItemEnd = eventParams.indexOf("|", yesItemStart);
            if(yesItemEnd == -1)
                yesItemEnd = eventParams.length();
            String yesItemText = eventParams.substring(yesItemStart + 1, yesItemEnd);
            int noItemStart = eventParams.indexOf("@no", 0);
            noItemStart = eventParams.indexOf("=", noItemStart);
            int noItemEnd = eventParams.indexOf("|", noItemStart);
            if(noItemEnd == -1)
                noItemEnd = eventParams.length();
            String noItemText = eventParams.substring(noItemStart + 1, noItemEnd);
            entity = new ListEntry(54, Integer.parseInt(itemId), Integer.parseInt(yesItemText), Integer.parseInt(noItemText));
        }
        else if(eventName.equals("IS_HAVE_MONSTER")){    //具体事件字符串为@eid=IS_HAVE_MONSTER|@a= 怪物ID|@yes= 事件索引 |@no= 事件索引 
            int monsterIdStart = eventParams.indexOf("@a", 0);
            monsterIdStart = eventParams.indexOf("=", monsterIdStart);
            int monsterIdEnd = eventParams.indexOf("|", monsterIdStart);
            if(monsterIdEnd == -1)
                monsterIdEnd = eventParams.length();
            String monsterId = eventParams.substring(monsterIdStart + 1, monsterIdEnd);
            int yesMonsterStart = eventParams.indexOf("@yes", 0);
            yesMonsterStart = eventParams.indexOf("=", yesMonsterStart);
            int yesMonsterEnd = eventParams.indexOf("|", yesMonsterStart);
            if(yesMonsterEnd == -1)
                yesMonsterEnd = eventParams.length();
            String yesMonsterText = eventParams.substring(yesMonsterStart + 1, yesMonsterEnd);
            int noMonsterStart = eventParams.indexOf("@no", 0);
            noMonsterStart = eventParams.indexOf("=", noMonsterStart);
            int noMonsterEnd = eventParams.indexOf("|", noMonsterStart);
            if(noMonsterEnd == -1)
                noMonsterEnd = eventParams.length();
            String noMonsterText = eventParams.substring(noMonsterStart + 1, noMonsterEnd);
            entity = new ListEntry(42, Integer.parseInt(monsterId), Integer.parseInt(yesMonsterText), Integer.parseInt(noMonsterText));
        }
        else if(eventName.equals("LOSE_ITEM")){    //具体事件字符串为@eid=LOSE_ITEM|@a= 道具ID
            int loseItemStart = eventParams.indexOf("@a", 0);
            loseItemStart = eventParams.indexOf("=", loseItemStart);
            int loseItemEnd = eventParams.indexOf("|", loseItemStart);
            if(loseItemEnd == -1)
                loseItemEnd = eventParams.length();
            String loseItem = eventParams.substring(loseItemStart + 1, loseItemEnd);
            entity = new ListEntry(55, Integer.parseInt(loseItem));
        }
        else if(eventName.equals("LOSE_MONSTER")){    //具体事件字符串为@eid=LOSE_MONSTER|@a= 怪物ID
            int loseMonsterStart = eventParams.indexOf("@a", 0);
            loseMonsterStart = eventParams.indexOf("=", loseMonsterStart);
            int loseMonsterEnd = eventParams.indexOf("|", loseMonsterStart);
            if(loseMonsterEnd == -1)
                loseMonsterEnd = eventParams.length();
            String loseMonster = eventParams.substring(loseMonsterStart + 1, loseMonsterEnd);
            entity = new ListEntry(43, Integer.parseInt(loseMonster));
        }
        else if(eventName.equals("REINIT_SENCE_EVENT")){    //具体事件字符串为@eid=REINIT_SENCE_EVENT|@a= 数值
            int reinitTempStart = eventParams.indexOf("@a", 0);
            reinitTempStart = eventParams.indexOf("=", reinitTempStart);
            int reinitTempEnd = eventParams.indexOf("|", reinitTempStart);
            if(reinitTempEnd == -1)
                reinitTempEnd = eventParams.length();
            String reinitTemp = eventParams.substring(reinitTempStart + 1, reinitTempEnd);
            entity = new ListEntry(41, Integer.parseInt(reinitTemp));
        }
        else if(eventName.equals("ALL_ALIVE_EVENT")){    //具体事件字符串为@eid=ALL_ALIVE_EVENT
            entity = new Entity(40);
        }
        else if(eventName.equals("FINISH_TASK_EVENT")){    //具体事件字符串为@eid=FINISH_TASK_EVENT|@a= 任务ID
            int finishtempstart = eventParams.indexOf("@a", 0);
            finishtempstart = eventParams.indexOf("=", finishtempstart);
            int finishtempend = eventParams.indexOf("|", finishtempstart);
            if(finishtempend == -1)
                finishtempend = eventParams.length();
            String finishtemp = eventParams.substring(finishtempstart + 1, finishtempend);
            entity = new ListEntry(44, Integer.parseInt(finishtemp));
        }
        else if(eventName.equals("LOSE_MONEY")){    //具体事件字符串为@eid=LOSE_MONEY|@a= 金钱数
            int moneystart = eventParams.indexOf("@a", 0);
            moneystart = eventParams.indexOf("=", moneystart);
            int moneyend = eventParams.indexOf("|", moneystart);
            if(moneyend == -1)
                moneyend = eventParams.length();
            String money = eventParams.substring(moneystart + 1, moneyend);
            entity = new ListEntry(48, Integer.parseInt(money));
        }
        else if(eventName.equals("DEL_ALL_MONSTER_EVENT")){    //具体事件字符串为@eid=DEL_ALL_MONSTER_EVENT
            entity = new Entity(49);
        }
        else if(eventName.equals("GAME_START")){    //具体事件字符串为@eid=GAME_START
            entity = new Entity(51);
        }
        else if(eventName.equals("INIT_MONSTER_VIEW")){    //具体事件字符串为@eid=INIT_MONSTER_VIEW
            entity = new Entity(50);
        }
        else if(eventName.equals("DEL_TASK_EVENT")){    //具体事件字符串为@eid=DEL_TASK_EVENT|@a= 任务ID
            int deltaskstart = eventParams.indexOf("@a", 0);
            deltaskstart = eventParams.indexOf("=", deltaskstart);
            int deltaskend = eventParams.indexOf("|", deltaskstart);
            if(deltaskend == -1)
                deltaskend = eventParams.length();
            String deltask = eventParams.substring(deltaskstart + 1, deltaskend);
            entity = new ListEntry(45, Integer.parseInt(deltask));
        }
        else if(eventName.equals("GOTO_STATE_EVENT")){    //具体事件字符串为@eid=GOTO_STATE_EVENT|@a= 状态值
            int stateStart = eventParams.indexOf("@a", 0);
            stateStart = eventParams.indexOf("=", stateStart);
            int stateEnd = eventParams.indexOf("|", stateStart);
            if(stateEnd == -1)
                stateEnd = eventParams.length();
            String state = eventParams.substring(stateStart + 1, stateEnd);
            entity = new ListEntry(39, Integer.parseInt(state));
        }
        else if(eventName.equals("GET_MONEY_EVENT")){    //具体事件字符串为@eid=GET_MONEY_EVENT|@money= 获得钱数
            // Reads '@money' rather than '@a'; the value may end the piece.
            int moneyGetStart = eventParams.indexOf("@money", 0);
            moneyGetStart = eventParams.indexOf("=", moneyGetStart);
            int moneyGetEnd = eventParams.indexOf("|", moneyGetStart);
            if(moneyGetEnd == -1)
                moneyGetEnd = eventParams.length();
            String moneyGet = eventParams.substring(moneyGetStart + 1, moneyGetEnd);
            entity = new ListEntry(31, Integer.parseInt(moneyGet));
        }
        else if(eventName.equals("GET_MONSTER_EVENT")){    //具体事件字符串为@eid=GET_MONSTER_EVENT|@level= 怪物等级 |@mID=怪物id|@magic= 怪物技能 |@attackID= 攻击编号 |@grate= 数值
            // @level and @mID are found from the start, so they may come in either order.
            // '|@magic=' is searched after the @mID value and '|@attackID=' after the magic value,
            // so those two must follow @mID in that order. '|@grate=' is searched from the start.
            int monsterLevelGetStart = eventParams.indexOf("@level", 0);
            monsterLevelGetStart = eventParams.indexOf("=", monsterLevelGetStart);
            int monsterLevelGetEnd = eventParams.indexOf("|", monsterLevelGetStart);
            if(monsterLevelGetEnd == -1)
                monsterLevelGetEnd = eventParams.length();
            String monsterLevelGet = eventParams.substring(monsterLevelGetStart + 1, monsterLevelGetEnd);
            int monsterIdGetStart = eventParams.indexOf("@mID", 0);
            monsterIdGetStart = eventParams.indexOf("=", monsterIdGetStart);
            int monsterIdGetEnd = eventParams.indexOf("|", monsterIdGetStart);
            if(monsterIdGetEnd == -1)
                monsterIdGetEnd = eventParams.length();
            String monsterIdGet = eventParams.substring(monsterIdGetStart + 1, monsterIdGetEnd);
            int magicGetStart = eventParams.indexOf("=", eventParams.indexOf("|@magic=", monsterIdGetEnd));
            int magicGetEnd = eventParams.indexOf("|", magicGetStart);
            if(magicGetEnd == -1)
                magicGetEnd = eventParams.length();
            String magicGet = eventParams.substring(magicGetStart + 1, magicGetEnd);
            int attackGetStart = eventParams.indexOf("=", eventParams.indexOf("|@attackID=", magicGetEnd));
            int attackGetEnd = eventParams.indexOf("|", attackGetStart);
            if(attackGetEnd == -1)
                attackGetEnd = eventParams.length();
            // Magic ids are split on '&' as in GOTO_FIGHT_EVENT; an empty field gives null, and an
            // empty attack field gives -1.
            int magicIds[] = null;
            if(magicGet != null && !magicGet.equals("")){
                int pos = 0;
                Vector parts = new Vector();
                int cut;
                while((cut = magicGet.indexOf("&", pos)) != -1){
                    String part = magicGet.substring(pos, cut);
                    parts.addElement(part);
                    pos = cut + 1;
                }

                parts.addElement(magicGet.substring(pos, magicGet.length()));
                int size = parts.size();
                magicIds = new int[size];
                for(int n = 0; n < size; n++)
                    magicIds[n] = Integer.parseInt((String) parts.elementAt(n));

            }
            String attackText = eventParams.substring(attackGetStart + 1, attackGetEnd);
            int attackItemGet = -1;
            if(attackText != null && !attackText.equals(""))
                attackItemGet = Integer.parseInt(attackText);
            int grateGetStart = eventParams.indexOf("=", eventParams.indexOf("|@grate=", 0));
            int grateGetEnd = eventParams.indexOf("|", grateGetStart);
            if(grateGetEnd == -1)
                grateGetEnd = eventParams.length();
            String grateGet = eventParams.substring(grateGetStart + 1, grateGetEnd);
            int grate = Integer.parseInt(grateGet);
            // Unlike GOTO_FIGHT_EVENT, the grate value goes to scene.createMonster. The monster is
            // created now, during parsing.
            BattleMonster battlemonster = scene.createMonster(Integer.parseInt(monsterIdGet), Integer.parseInt(monsterLevelGet), magicIds, attackItemGet, grate);
            entity = new ListEntry(36, battlemonster);
        }
        else if(eventName.equals("GET_ITEM_EVENT")){    //具体事件字符串为@eid=GET_ITEM_EVENT|@itemID= 道具ID，或 @type= 道具种类 |@level= 等级
            // With '@type', the item id is drawn at parse time by ItemTable.pickRandom from that
            // type and the '@level=' value, using the shared GameScreen.random. Without it, the
            // '@itemID' value is used. The drawn id is turned into text and parsed back, so both
            // paths end in the same Integer.parseInt.
            int typeIndex = eventParams.indexOf("@type", 0);
            String tempItem = "";
            if(typeIndex != -1){
                int itemTypeStart = eventParams.indexOf("=", typeIndex);
                int itemTypeEnd = eventParams.indexOf("|", itemTypeStart);
                if(itemTypeEnd == -1)
                    itemTypeEnd = eventParams.length();
                String typeText = eventParams.substring(itemTypeStart + 1, itemTypeEnd);
                int itemTypeGet = Integer.parseInt(typeText);
                int itemLevelStart = eventParams.indexOf("=", eventParams.indexOf("@level=", 0));
                int itemLevelEnd = eventParams.indexOf("|", itemLevelStart);
                if(itemLevelEnd == -1)
                    itemLevelEnd = eventParams.length();
                String levelText = eventParams.substring(itemLevelStart + 1, itemLevelEnd);
                int itemlevelget = Integer.parseInt(levelText);
                int pickedItemId = ItemTable.pickRandom(itemTypeGet, itemlevelget, GameScreen.random, scene);
                tempItem += pickedItemId;
            }
            else{
                int pItemStart = eventParams.indexOf("=", eventParams.indexOf("@itemID", 0));
                int pItemEnd = eventParams.indexOf("|", pItemStart);
                if(pItemEnd == -1)
                    pItemEnd = eventParams.length();
                tempItem = eventParams.substring(pItemStart + 1, pItemEnd);
            }
            entity = new ListEntry(20, Integer.parseInt(tempItem));
        }
        else if(eventName.equals("BLACKSCREEN_EVENT")){
            // As with AUTOHINT_EVENT, the text after the first '=' up to the end of the piece is
            // kept, here with code 56.
            String blackscreenstring = eventParams.substring(eventParams.indexOf("=", 0) + 1, eventParams.length());
            entity = new LabelItem(56, blackscreenstring, null);
        }
        else if(eventName.equals("GET_TASK_EVENT")){    //具体事件字符串为@eid=GET_TASK_EVENT|@a= 任务ID
            int taskItemStart = eventParams.indexOf("@a", 0);
            taskItemStart = eventParams.indexOf("=", taskItemStart);
            int taskItemEnd = eventParams.indexOf("|", taskItemStart);
            if(taskItemEnd == -1)
                taskItemEnd = eventParams.length();
            String taskItem = eventParams.substring(taskItemStart + 1, taskItemEnd);
            entity = new ListEntry(21, Integer.parseInt(taskItem));
        }
        else if(eventName.equals("SET_MAN_POS_EVENT")){    //具体事件字符串为@eid=SET_MAN_POS_EVENT|@mID=精 灵 ID |@x=0|@y=0|@dir=up,down,left,right
            // @mID has no fallback here: its value must be an integer, and it is looked up among
            // the actors.
            int manposId = eventParams.indexOf("@mID", 0);
            manposId = eventParams.indexOf("=", manposId);
            int manposIdEnd = eventParams.indexOf("|", manposId);
            if(manposIdEnd == -1)
                manposIdEnd = eventParams.length();
            String manpos = eventParams.substring(manposId + 1, manposIdEnd);
            RecordTable manRecord = findById(Integer.parseInt(manpos), 16);
            // @x and @y need a closing '|' and are converted to pixels. @dir may end the piece and
            // maps like MAN_TURN_EVENT, with -1 for unknown text. ListEntry gets the direction
            // first, then x, y and the actor.
            int posxStart = eventParams.indexOf("=", eventParams.indexOf("@x", 0));
            int posXEnd = eventParams.indexOf("|", posxStart);
            String posxText = eventParams.substring(posxStart + 1, posXEnd);
            int posx = Integer.parseInt(posxText);
            int posyStart = eventParams.indexOf("=", eventParams.indexOf("@y", 0));
            int posyEnd = eventParams.indexOf("|", posyStart);
            String posyText = eventParams.substring(posyStart + 1, posyEnd);
            int posy = Integer.parseInt(posyText);
            int dirStart = eventParams.indexOf("=", eventParams.indexOf("@dir", 0));
            int dirEnd = eventParams.indexOf("|", dirStart);
            if(dirEnd == -1)
                dirEnd = eventParams.length();
            String dir = eventParams.substring(dirStart + 1, dirEnd);
            int dirValue = -1;
            if(dir.equals("up"))
                dirValue = 0;
            else if(dir.equals("down"))
                dirValue = 2;
            else if(dir.equals("left"))
                dirValue = -1;
            else if(dir.equals("right"))
                dirValue = 1;
            entity = new ListEntry(22, dirValue, GameScreen.toPixelX(posx), GameScreen.toPixelY(posy), manRecord);
        }
        else if(eventName.equals("MAP_GOTO_EVENT")){    //具体事件字符串为@eid=MAP_GOTO_EVENT
            // Code 24 is one of the codes that make parseEvents put a random effect group first.
            entity = new Entity(24);
        }
        else if(eventName.equals("LOST_ITEM_EVENT")){    //具体事件字符串为@eid=LOST_ITEM_EVENT|@itemID= 道具编号 
            int lostItemStart = eventParams.indexOf("@itemID", 0);
            lostItemStart = eventParams.indexOf("=", lostItemStart);
            int lostItemEnd = eventParams.indexOf("|", lostItemStart);
            if(lostItemEnd == -1)
                lostItemEnd = eventParams.length();
            String lostItem = eventParams.substring(lostItemStart + 1, lostItemEnd);
            entity = new ListEntry(25, Integer.parseInt(lostItem));
        }
        else if(eventName.equals("LOST_ITEM_ALL_EVENT")){    //具体事件字符串为@eid=LOST_ITEM_ALL_EVENT|@itemID= 道具编号 
            int lostAllItemStart = eventParams.indexOf("@itemID", 0);
            lostAllItemStart = eventParams.indexOf("=", lostAllItemStart);
            int lostAllItemEnd = eventParams.indexOf("|", lostAllItemStart);
            if(lostAllItemEnd == -1)
                lostAllItemEnd = eventParams.length();
            String lostAllItem = eventParams.substring(lostAllItemStart + 1, lostAllItemEnd);
            entity = new ListEntry(30, Integer.parseInt(lostAllItem));
        }
        else if(eventName.equals("ALL_FINISH_TASK_EVENT"))    //具体事件字符串为@eid=ALL_FINISH_TASK_EVENT|@a=任务编号
        {
            int taskItemStart = eventParams.indexOf("@a", 0);
            taskItemStart = eventParams.indexOf("=", taskItemStart);
            int taskItemEnd = eventParams.indexOf("|", taskItemStart);
            if(taskItemEnd == -1)
                taskItemEnd = eventParams.length();
            String taskItem = eventParams.substring(taskItemStart + 1, taskItemEnd);
            entity = new ListEntry(26, Integer.parseInt(taskItem));
        }
        else if(eventName.equals("LIFE_COME_EVENT")){    //具体事件字符串为@eid=LIFE_COME_EVENT
            entity = new Entity(32);
        }
        else if(eventName.equals("GAME_WIN_EVENT")){    //具体事件字符串为@eid=GAME_WIN_EVENT
            entity = new Entity(33);
        }
        else if(eventName.equals("REGAME_INIT_DATA"))	//具体事件字符串为@eid=REGAME_INIT_DATA
        {
            entity = new Entity(58);
        }
        else if(eventName.equals("GAME_OVER_EVENT")){    //具体事件字符串为@eid=GAME_OVER_EVENT
            entity = new Entity(34);
        }
        else if(eventName.equals("SEL_EVENT")){    //具体事件字符串为@eid=SEL_EVENT|@mid= 精灵id值|@t= 类型（可省略）|@hint= 文字内容 |@sel= 文本内容 1|@ans= 事件索引 |@sel= 文本内容 2|@ans= 事件索引 2
            // '@mid' is lower-case here. Its value, like @t and each option, ends at the next '|@'
            // rather than at a bare '|'.
            int selidStart = eventParams.indexOf("=", eventParams.indexOf("@mid", 0));
            int selidEnd = eventParams.indexOf("|@", selidStart);
            String selid = eventParams.substring(selidStart + 1, selidEnd);
            int idxid = Integer.parseInt(selid);
            int tItem = eventParams.indexOf("@t", 0);
            int tFlag = 0;
            RecordTable record = null;
            if(tItem != -1){
                int tIndex = eventParams.indexOf("=", tItem);
                int tIndexEnd = eventParams.indexOf("|@", tIndex);
                String tValue = eventParams.substring(tIndex + 1, tIndexEnd);
                tFlag = Integer.parseInt(tValue);
            }
            // @t defaults to 0, which looks the id up among the actors (type 16). Any other value
            // looks among the areas in scene.achievements (type 50).
            if(tFlag == 0)
                record = findById(idxid, 16);
            else
                record = findById(idxid, 50);
            // The hint ends at the next '|', so it cannot contain one.
            int hintItem = eventParams.indexOf("=", eventParams.indexOf("@hint", 0));
            int hintEndItem = eventParams.indexOf("|", hintItem);
            String hint = eventParams.substring(hintItem + 1, hintEndItem);
            int selItem = eventParams.indexOf("@sel", 0);
            String sels[] = null;
            Vector selTexts = new Vector();
            int selItemIndex;
            // Each '@sel' occurrence adds one option text, scanning forward from the previous '='.
            // An option may hold '|' but not '|@', and the last one may run to the end of the
            // piece.
            for(; selItem != -1; selItem = eventParams.indexOf("@sel", selItemIndex)){
                selItemIndex = eventParams.indexOf("=", selItem);
                int selItemEnd = eventParams.indexOf("|@", selItemIndex);
                if(selItemEnd == -1)
                    selItemEnd = eventParams.length();
                String selItemValue = eventParams.substring(selItemIndex + 1, selItemEnd);
                selTexts.addElement(selItemValue);
            }

            sels = new String[selTexts.size()];
            selTexts.copyInto(sels);
            // '@ans' values are collected the same way and parsed as integers. Options and answers
            // are gathered separately, so the script must pair them. Example:
            // '@mid=2|@hint=Go?|@sel=Yes|@ans=5|@sel=No|@ans=6' gives actor 2, hint 'Go?', options
            // {Yes, No} and answers {5, 6}.
            int ansItem = eventParams.indexOf("@ans", 0);
            int values[] = null;
            Vector ansTexts = new Vector();
            int ansItemIndex;
            for(; ansItem != -1; ansItem = eventParams.indexOf("@ans", ansItemIndex)){
                ansItemIndex = eventParams.indexOf("=", ansItem);
                int ansItemEnd = eventParams.indexOf("|@", ansItemIndex);
                if(ansItemEnd == -1)
                    ansItemEnd = eventParams.length();
                String ansValue = eventParams.substring(ansItemIndex + 1, ansItemEnd);
                ansTexts.addElement(ansValue);
            }

            values = new int[ansTexts.size()];
            int ansCount = ansTexts.size();
            for(int i = 0; i < ansCount; i++){
                String value = (String) ansTexts.elementAt(i);
                values[i] = Integer.parseInt(value);
            }

            entity = new MenuItem(12, hint, sels, record, values);
        }
        else
            entity = null;
        // null here means no branch matched the name; parseEvents skips such results.
        return entity;
    }

    /** 03 : 1, 处理一个主事件，2, 添加属性信息 */
    Vector parseEventBlock(String scriptcontent, RecordTable target, int blockId)
    {
        // Returns a Vector whose first four entries are strings: the block id, '1' or '0' for
        // '@auto', '1' or '0' for '@atattack', and the '@imgHint=' text or '0'. The event groups
        // follow. Each marker is searched anywhere in the block, so its position within the block
        // does not matter.
        int autoindex = scriptcontent.indexOf("@auto", 0);
        int beginIndex = scriptcontent.indexOf("@eid", 0);
        Vector vector = new Vector();
        vector.addElement(String.valueOf(blockId));
        if(autoindex != -1)
            vector.addElement("1");
        else
            vector.addElement("0");
        int atattackIndex = scriptcontent.indexOf("@atattack", 0);
        if(atattackIndex != -1)
            vector.addElement("1");
        else
            vector.addElement("0");
        int imgHintIndex = scriptcontent.indexOf("@imgHint=", 0);
        if(imgHintIndex != -1){
            int hintindex = scriptcontent.indexOf("=", imgHintIndex);
            // The hint runs to the '\r\n' of its line, so that line must be terminated.
            int validend = scriptcontent.indexOf("\r\n", imgHintIndex);
            String hint = scriptcontent.substring(hintindex + 1, validend);
            vector.addElement(hint);
        } else {
            vector.addElement("0");
        }
        int index;
        // Each pass takes a whole line, from its first '@eid' to '\r\n', and gives it to
        // parseEvents, which may add a random effect group before the line's own group. The next
        // search resumes at that line end, so further '@eid's on the same line are split inside
        // parseEvents. Every '@eid' line must end with '\r\n'.
        for(; beginIndex != -1; beginIndex = scriptcontent.indexOf("@eid", index)){
            index = scriptcontent.indexOf("\r\n", beginIndex);
            String record = scriptcontent.substring(beginIndex, index);
            parseEvents(record, vector, target);
        }

        return vector;
    }

    /** 04 : 将单个事件或事件数组组成一组，添加到 vector 中 */
    void addEventGroup(Entity record, Entity target[], Vector vector)
    {
        // Wraps events in a new Vector and appends it to vector as one group. When record is given
        // and target is null, the group holds just record. In every other case target is iterated,
        // so it must be non-null there, and record is ignored.
        Vector group = new Vector();
        if(record != null && target == null) {
            group.addElement(record);
        } else {
            for(int i = 0; i < target.length; i++)
                group.addElement(target[i]);
        }
        vector.addElement(group);
    }

    /** 05: 解 析 当 前 地 图 的 人 物 、 人 物 事 件 、 区 域 、 区 域 事 件 、 宝 箱 、 精 灵 */
    void parseScript(String script)
    {
        // Sections are handled in a fixed order: roles, role events, areas, area events, boxes,
        // sprites. The order matters because role and area event blocks find their owners with
        // findById in scene.actors and scene.achievements, which parseRole and parseArea fill
        // first.
        int spos;
        // '@unRelive' anywhere in the text clears scene.hasSound; nothing in this method sets it
        // back.
        if(script.indexOf("@unRelive", 0) != -1)
            scene.hasSound = false;
        spos = script.indexOf("@roleStart", 0);
        // Each pass slices from one character after the start tag's '@' to just before the
        // matching end tag, then looks for the next start tag after that end. Every start tag
        // needs an end tag after it, or substring gets -1 and throws.
        while(spos != -1){
            int epos = script.indexOf("@roleEnd", spos);
            spos++;
            String roleScript = script.substring(spos, epos);
            parseRole(roleScript);
            spos = script.indexOf("@roleStart", epos);
        }

        spos = script.indexOf("@roleEventStart", 0);
        while(spos != -1){
            int epos = script.indexOf("@roleEventEnd", spos);
            spos++;
            String roleScript = script.substring(spos, epos);
            // Role event blocks attach to actors, hence type 16.
            parseObjectBlock(roleScript, 16);
            spos = script.indexOf("@roleEventStart", epos);
        }

        spos = script.indexOf("@areaStart", 0);
        while(spos != -1){
            int epos = script.indexOf("@areaEnd", spos);
            spos++;
            String areaScript = script.substring(spos, epos);
            parseArea(areaScript);
            spos = script.indexOf("@areaStart", epos);
        }

        spos = script.indexOf("@areaEventStart", 0);
        while(spos != -1){
            int epos = script.indexOf("@areaEventEnd", spos);
            spos++;
            String areaScript = script.substring(spos, epos);
            // Area event blocks attach to entries of scene.achievements, hence type 50.
            parseObjectBlock(areaScript, 50);
            spos = script.indexOf("@areaEventStart", epos);
        }

        spos = script.indexOf("@boxStart", 0);
        while(spos != -1){
            int epos = script.indexOf("@boxEnd", spos);
            spos++;
            String boxScript = script.substring(spos, epos);
            parseBox(boxScript);
            spos = script.indexOf("@boxStart", epos);
        }

        spos = script.indexOf("@spriteStart", 0);
        while(spos != -1){
            int epos = script.indexOf("@spriteEnd", spos);
            spos++;
            String spriteScript = script.substring(spos, epos);
            parseSprite(spriteScript);
            spos = script.indexOf("@spriteStart", epos);
        }
    }

    /** 06 : 解 析 出 子 事 件 对 应 的 字 符 串 ， 并 形 成 对 应 的 事 件 类 实 例 */
    void parseEvents(String script, Vector vector, RecordTable target)
    {
        // Splits the line into pieces, each running from one '@eid' to the next one or to the end,
        // and turns each piece into an Entity. Example: '@eid=MOVIE_ON@eid=SHINE_EVENT|@mID=1'
        // gives '@eid=MOVIE_ON' and '@eid=SHINE_EVENT|@mID=1'. A piece keeps any text before the
        // next '@eid', so a value that runs to the end of its piece must have nothing after it.
        int beginIndex = script.indexOf("@eid", 0);
        Vector events = new Vector();
        int index = 0;
        for(; beginIndex != -1; beginIndex = script.indexOf("@eid", index)){
            // Searching from beginIndex + 1 skips the current tag, so index is the start of the
            // next piece or -1.
            index = script.indexOf("@eid", beginIndex + 1);
            String scriptevent;
            if(index == -1)
                scriptevent = script.substring(beginIndex, script.length());
            else
                scriptevent = script.substring(beginIndex, index);
            Entity event = parseEvent(scriptevent, target);
            // Unrecognised names come back as null and are left out of the group.
            if(event != null)
                events.addElement(event);
            if(index == -1)
                break;
        }

        int k = events.size();
        boolean flag = false;
        int i = 0;
        // The flag is set when any event's id is 4, 24, 28, 38, 69 or 90, the numbers parseEvent
        // passes when it builds STAGECHANGE_EVENT, MAP_GOTO_EVENT, GOTO_ITEMSHOP_EVENT,
        // GOTO_FIGHT_EVENT, EFFECT_POET_EVENT and SET_SHADOW_SCREEN.
        for(int l = 0; l < k; l++){
            Entity gameevent = (Entity)events.elementAt(l);
            i = gameevent.id;
            if(i == 4 || i == 24 || i == 28 || i == 38 || i == 69 || i == 90)
                flag = true;
        }

        // 场景切换类事件前先插入一个随机效果事件
        if(flag){
            Vector prefix = new Vector();
            // The effect is a ListEntry with code 62, the code EFFECT_EVENT uses, holding
            // GraphicsUtil.randomIndex(GameScreen.random, 4). It is added as its own group ahead
            // of the line's events.
            int j = GraphicsUtil.randomIndex(GameScreen.random, 4);
            prefix.addElement(new ListEntry(62, j));
            Entity effect = (Entity)prefix.elementAt(0);
            addEventGroup(effect, null, vector);
        }
        // One event becomes a one-element group, and several become one group in their original
        // order. A line with no recognised event adds no group and sets no flag.
        if(k == 1){
            Entity single = (Entity)events.elementAt(0);
            addEventGroup(single, null, vector);
        } else
        if(k > 1){
            Entity eventArray[] = new Entity[k];
            events.copyInto(eventArray);
            addEventGroup(null, eventArray, vector);
        }
    }

    /** 07 : 判 断 该 宝 箱 id 是 否 已 被 记 录 */
    boolean containsId(int i)
    {
        // Box ids are kept as strings in scene.cachedItems and parsed back on every check, so an
        // entry that is not a number throws.
        int k = scene.cachedItems.size();
        for(int j = 0; j < k; j++){
            String boxId = (String) scene.cachedItems.elementAt(j);
            if(Integer.parseInt(boxId) == i){
                return true;
            }
        }

        return false;
    }

    /** 08 : 解 析 地 图 中 的 人 物 ： 位 置 、 行 走 速 度 、 朝 向 */
    void parseRole(String script)
    {
        // Each tag value runs from its '=' to the line's '\r\n'. @objID defaults to 0 and @x/@y
        // default to tile 0; without '@id' the section creates nothing.
        int si = script.indexOf("@objID", 0);
        int objid = 0;
        if(si != -1){
            int objbeginindex = script.indexOf("=", si);
            int objendindex = script.indexOf("\r\n", objbeginindex);
            objid = Integer.parseInt(script.substring(objbeginindex + 1, objendindex));
        }
        int idIndex = script.indexOf("@id", 0);
        if(idIndex != -1){
            int mbeginindex = script.indexOf("=", idIndex);
            int mendindex = script.indexOf("\r\n", mbeginindex);
            int mid = Integer.parseInt(script.substring(mbeginindex + 1, mendindex));
            int xi = script.indexOf("@x", 0);
            int x = 0;
            if(xi != -1){
                int beginxindex = script.indexOf("=", xi);
                int endxindex = script.indexOf("\r\n", beginxindex);
                x = Integer.parseInt(script.substring(beginxindex + 1, endxindex));
            }
            int yi = script.indexOf("@y", 0);
            int y = 0;
            if(yi != -1){
                int beginyindex = script.indexOf("=", yi);
                int endyindex = script.indexOf("\r\n", beginyindex);
                y = Integer.parseInt(script.substring(beginyindex + 1, endyindex));
            }
            // Tile coordinates become pixels through GameScreen.toPixelX/Y; objid and mid are
            // passed to the constructor unchanged.
            PatrolActor patrolactor = new PatrolActor(scene, GameScreen.toPixelX(x), GameScreen.toPixelY(y), 0, scene.cellSize, objid, mid, 1);
            // '@walk' puts the actor in state 1. On that line '@speed' ends at '|' and sets
            // moveSpeed, and the value after the next '=' up to '\r\n' sets animSpeed. Example:
            // '@walk|@speed=2|...=3\r\n' gives moveSpeed 2 and animSpeed 3.
            int dyi = script.indexOf("@walk", 0);
            if(dyi != -1){
                int beginspeedindex = script.indexOf("=", script.indexOf("@speed", dyi));
                int endspeedindex = script.indexOf("|", beginspeedindex);
                patrolactor.moveSpeed = Integer.parseInt(script.substring(beginspeedindex + 1, endspeedindex));
                int beginwalkindex = script.indexOf("=", endspeedindex);
                int endwalkindex = script.indexOf("\r\n", beginwalkindex);
                int animwalkspeed = Integer.parseInt(script.substring(beginwalkindex + 1, endwalkindex));
                patrolactor.state = 1;
                patrolactor.animSpeed = animwalkspeed;
            }
            // Direction text maps up 0, right 1, down 2, left -1. An absent @dir gives 0, while
            // unrecognised text leaves the value the constructor set.
            int direct = script.indexOf("@dir", 0);
            if(direct != -1){
                int labeldirectionindex = script.indexOf("=", direct);
                int directionend = script.indexOf("\r\n", labeldirectionindex);
                String direction = script.substring(labeldirectionindex + 1, directionend);
                if(direction.equals("up"))
                    patrolactor.direction = 0;
                else
                if(direction.equals("down"))
                    patrolactor.direction = 2;
                else
                if(direction.equals("left"))
                    patrolactor.direction = -1;
                else
                if(direction.equals("right"))
                    patrolactor.direction = 1;
            } else {
                patrolactor.direction = 0;
            }
            // updateIdleFrame runs before the actor is added to scene.actors, the array findById searches
            // for type 16.
            PatrolActor.updateIdleFrame(patrolactor);
            // addCard returns the array to keep, and it replaces scene.actors; parseSprite passes
            // false instead of true.
            scene.actors = scene.addCard(scene.actors, patrolactor, true);
        }
    }

    /** a: 判 断 本 地 图 是 否 有 id = x 的 任 务 存 在 */
    boolean isTaskPresent(int taskId)
    {
        // Checks scene.choiceList first, then scene.activeTasks, comparing TaskEntry.id; a task in
        // either list counts. The casts require both lists to hold only TaskEntry objects.
        int smallCount = scene.choiceList.size();
        for(int i = 0; i < smallCount; i++){
            TaskEntry task = (TaskEntry) scene.choiceList.elementAt(i);
            if(task.id == taskId){
                return true;
            }
        }

        int mainCount = scene.activeTasks.size();
        for(int j = 0; j < mainCount; j++){
            TaskEntry task = (TaskEntry) scene.activeTasks.elementAt(j);
            if(task.id == taskId){
                return true;
            }
        }

        return false;
    }

    /** b: 读取地图对应的 rs 脚本并执行 */
    void loadMapScript(int mapnum)
    {
        // The resource name is '/maps/' plus the map number plus 'rs', so map 12 reads
        // '/maps/12rs'. A null or empty result parses nothing, and System.gc runs either way.
        String mapscript = GameScreen.canvas.readTextResource(String.valueOf((new StringBuffer("/maps/")).append(mapnum).append("rs")));
        if(mapscript == null || mapscript.equals(""))
        {
            System.gc();
        } else {
            // flag 1 lets applyScript pause the scene when the script has no '@noAttack'; the es
            // and ss loaders pass 0.
            applyScript(mapscript, 1);
            System.gc();
        }
    }

    /** c: 解析怪物信息：id&等级#@magic=技能#@attackid=攻击编号#@grate=数值 */
    Frame parseMonsterSpec(String script)
    {
        // Expects 'id&level#@magic=...#@attackid=...#@grate=N' and stores the result in a Frame:
        // width holds the monster id, height the level, pixels the magic ids (null when empty),
        // frameIndex the attack id (-1 when empty) and duration a count.
        Frame monsterSpec = new Frame();
        int count = 0;
        int ampIndex = script.indexOf("&", 0);
        String idText = script.substring(0, ampIndex);
        int monsterId = Integer.parseInt(idText);
        int levelStart = ampIndex + 1;
        int levelEnd = script.indexOf("#", levelStart);
        String levelText = script.substring(levelStart, levelEnd);
        int level = Integer.parseInt(levelText);
        // Magic ids are split on '&' as in the event parser. The attack tag here is spelled
        // '@attackid=' in lower case, unlike the '@attackID=' that event scripts use.
        int magicStart = script.indexOf("=", script.indexOf("@magic=", levelStart));
        int magicEnd = script.indexOf("#", magicStart);
        String magicText = script.substring(magicStart + 1, magicEnd);
        int magicIds[] = null;
        if(magicText != null && !magicText.equals("")){
            int pos = 0;
            Vector parts = new Vector();
            int cut;
            while((cut = magicText.indexOf("&", pos)) != -1){
                String part = magicText.substring(pos, cut);
                parts.addElement(part);
                pos = cut + 1;
            }

            parts.addElement(magicText.substring(pos, magicText.length()));
            int size = parts.size();
            magicIds = new int[size];
            for(int n = 0; n < size; n++){
                magicIds[n] = Integer.parseInt((String) parts.elementAt(n));
            }

        }
        int attackStart = script.indexOf("=", script.indexOf("@attackid=", magicStart));
        int attackEnd = script.indexOf("#", attackStart);
        String attackText = script.substring(attackStart + 1, attackEnd);
        int attackItem = -1;
        if(attackText != null && !attackText.equals(""))
            attackItem = Integer.parseInt(attackText);
        int grateStart = script.indexOf("=", script.indexOf("@grate=", attackStart));
        String grateText = script.substring(grateStart + 1, script.length());
        int grate = Integer.parseInt(grateText);
        // grate 0 gives count 0. Otherwise count is GraphicsUtil.randomIndex(GameScreen.random,
        // 5), capped at grate. Example: '5&3#@magic=1&2#@attackid=#@grate=2' gives id 5, level 3,
        // magic {1, 2}, attack -1 and a count of at most 2.
        if(grate == 0) {
            monsterSpec.width = monsterId;
            monsterSpec.pixels = magicIds;
            monsterSpec.frameIndex = attackItem;
            monsterSpec.height = level;
            monsterSpec.duration = count;
            return monsterSpec;
        } else {
            count = GraphicsUtil.randomIndex(GameScreen.random, 5);
            if(count > grate)
                count = grate;
            monsterSpec.width = monsterId;
            monsterSpec.pixels = magicIds;
            monsterSpec.frameIndex = attackItem;
            monsterSpec.height = level;
            monsterSpec.duration = count;
            return monsterSpec;
        }
    }

    /** e : 解析地图中自动战斗区域的对象，并加入到区域列表中 */
    void parseArea(String script)
    {
        // Reads the same @objID, @id, @x, @y and @dir lines as parseRole, plus @width and @height
        // in tiles. The NamedSprite is width * TileMap.tileWidth by height * TileMap.tileHeight
        // pixels.
        int si = script.indexOf("@objID", 0);
        int objid = 0;
        if(si != -1){
            int objbeginindex = script.indexOf("=", si);
            int objendindex = script.indexOf("\r\n", objbeginindex);
            objid = Integer.parseInt(script.substring(objbeginindex + 1, objendindex));
        }
        int idIndex = script.indexOf("@id", 0);
        if(idIndex != -1){
            int mbeginindex = script.indexOf("=", idIndex);
            int mendindex = script.indexOf("\r\n", mbeginindex);
            int mid = Integer.parseInt(script.substring(mbeginindex + 1, mendindex));
            // The tag is matched as 'noTaskID' without '@'. When that task is in either task list,
            // the area is not created at all.
            int noTaskIndex = script.indexOf("noTaskID", 0);
            if(noTaskIndex != -1){
                int taskbeginindex = script.indexOf("=", noTaskIndex);
                int taskendindex = script.indexOf("\r\n", taskbeginindex);
                int taskId = Integer.parseInt(script.substring(taskbeginindex + 1, taskendindex));
                if(isTaskPresent(taskId))
                    return;
            }
            int xi = script.indexOf("@x", 0);
            int x = 0;
            if(xi != -1){
                int beginxindex = script.indexOf("=", xi);
                int endxindex = script.indexOf("\r\n", beginxindex);
                x = Integer.parseInt(script.substring(beginxindex + 1, endxindex));
            }
            int yi = script.indexOf("@y", 0);
            int y = 0;
            if(yi != -1){
                int beginyindex = script.indexOf("=", yi);
                int endyindex = script.indexOf("\r\n", beginyindex);
                y = Integer.parseInt(script.substring(beginyindex + 1, endyindex));
            }
            int wi = script.indexOf("@width", 0);
            int width = 0;
            if(wi != -1){
                int beginwidthindex = script.indexOf("=", wi);
                int endwidthindex = script.indexOf("\r\n", beginwidthindex);
                width = Integer.parseInt(script.substring(beginwidthindex + 1, endwidthindex));
            }
            int hi = script.indexOf("@height", 0);
            int height = 0;
            if(hi != -1){
                int beginheightindex = script.indexOf("=", hi);
                int endheightindex = script.indexOf("\r\n", beginheightindex);
                height = Integer.parseInt(script.substring(beginheightindex + 1, endheightindex));
            }
            int direct = script.indexOf("@dir", 0);
            // Direction stays a string: up, down, left and right become '0', '2', '-1' and '1',
            // other text is kept as written, and an absent @dir gives ''.
            String direction = "";
            if(direct != -1){
                int labeldirectionindex = script.indexOf("=", direct);
                int directionend = script.indexOf("\r\n", labeldirectionindex);
                direction = script.substring(labeldirectionindex + 1, directionend);
                if(direction.equals("up"))
                    direction = "0";
                else
                if(direction.equals("down"))
                    direction = "2";
                else
                if(direction.equals("left"))
                    direction = "-1";
                else
                if(direction.equals("right"))
                    direction = "1";
            }
            NamedSprite namedsprite = new NamedSprite(scene, GameScreen.toPixelX(x), GameScreen.toPixelY(y), width * TileMap.tileWidth, height * TileMap.tileHeight, objid, mid, 50, direction);
            // scene.achievements is the list findById searches for type 50, so areas must be
            // parsed before their event blocks.
            scene.achievements.addElement(namedsprite);
        }
    }

    /** f : 根据id、当前精灵x、y、action值、各属性创建一个实例对象 */
    Sprite createEntity(int id, int current, int eventX, int eventY, int eventAction, int eventDirection)
    {
        // A negative id means no item, so item stays null; otherwise scene.createSkillRef(id)
        // supplies it. parseBox passes the box id as current, -1 as eventAction and the box type
        // as eventDirection.
        ItemTable item = null;
        if(id >= 0)
            item = scene.createSkillRef(id);
        return new Sprite(scene, eventX, eventY, eventDirection, item, eventAction, current);
    }

    /** 09: 运行地图时，执行一些地图脚本指令 */
    void applyScript(String script, int flag)
    {
        // Applies map-wide settings first, then the phase blocks that match the current task
        // state, each through parseScript, so objects build up in the scene across phases. With
        // flag 0 the pause state changes only when '@noAttack' is present.
        int si = script.indexOf("@name", 0);
        if(si != -1){
            int mbeginindex = script.indexOf("=", si);
            int mendindex = script.indexOf("\r\n", mbeginindex);
            scene.currentMapName = script.substring(mbeginindex + 1, mendindex);
        }
        // '@noAttack' sets boardReady and clears isPaused; otherwise flag 1 pauses the scene and
        // sets boardReady to the opposite of scene.showHud.
        if(script.indexOf("@noAttack", 0) != -1){
            scene.boardReady = true;
            scene.isPaused = !scene.boardReady;
        } else if(flag == 1){
            scene.isPaused = true;
            scene.boardReady = !scene.showHud;
        }
        if(script.indexOf("@shadowScreen", 0) != -1){
            scene.inTown = true;
        }
        int tmp;
        // The enemy settings are the text after the first '|' following '@appearEnemy', up to the
        // end of that line, trimmed.
        if((tmp = script.indexOf("@appearEnemy", 0)) != -1){
            int trows = script.indexOf("|", tmp);
            String rows = script.substring(trows + 1, script.indexOf("\r\n", trows));
            rows = rows.trim();
            parseMapSettings(rows);
        }
        tmp = script.indexOf("@attackPath=", 0);
        if(tmp != -1){
            int pathbeginindex = script.indexOf("=", tmp);
            int pathendindex = script.indexOf("\r\n", pathbeginindex);
            scene.errorText = script.substring(pathbeginindex + 1, pathendindex);
        }
        tmp = script.indexOf("@phaseAllStart", 0);
        if(tmp != -1){
            // Only one character after the tag line's '\r\n' position is skipped, so the body
            // starts with '\n', which trim removes together with trailing blanks. The body ends at
            // the first '@phaseEnd' after the tag line. The '@phaseAllStart' block is parsed
            // whatever the tasks are.
            int validbegin = script.indexOf("\r\n", tmp);
            int validend = script.indexOf("@phaseEnd", validbegin);
            String unfinishscript = script.substring(validbegin + 1, validend).trim();
            parseScript(unfinishscript);
        } 
        // For each task id from TaskEntry.getTaskIds that is in neither task list, the matching
        // '@phase<id>UnGetStart' block is parsed; task 7 looks for '@phase7UnGetStart'.
        int taskIds[] = TaskEntry.getTaskIds();
        for(int i = 0; i < taskIds.length; i++){
            if(taskIds[i] == 223){}
            if(!isTaskPresent(taskIds[i])){
                int unstartindex = script.indexOf(String.valueOf((new StringBuffer("@phase")).append(taskIds[i]).append("UnGetStart")), 0);
                String scriptbuffer;
                int unstartend;
                if(unstartindex != -1){
                    unstartend = script.indexOf("\r\n", unstartindex);
                    scriptbuffer = script.substring(unstartend + 1, script.indexOf("@phaseEnd", unstartend));
                    scriptbuffer = scriptbuffer.trim();
                    parseScript(scriptbuffer);
                }
            }
        }

        int smallTaskCount = scene.choiceList.size();
        String s;
        if(smallTaskCount > 0){
            // Tasks are walked from the last index down. The state word is 'AllFinish' when done
            // and started, 'Finish' when only done, and 'UnFinish' otherwise, so task 7 done but
            // not started selects '@phase7FinishStart'.
            for(int j = smallTaskCount - 1; j >= 0; j--){
                TaskEntry smalltask = (TaskEntry) scene.choiceList.elementAt(j);
                s = smalltask.done && smalltask.started ? "AllFinish" : smalltask.done ? "Finish" : "UnFinish";
                int beginindex = script.indexOf(String.valueOf((new StringBuffer("@phase")).append(smalltask.id).append(s).append("Start")), 0);
                if(beginindex != -1){
                    int validend = script.indexOf("\r\n", beginindex);
                    String unfinishscript = script.substring(validend + 1, script.indexOf("@phaseEnd", validend));
                    unfinishscript = unfinishscript.trim();
                    parseScript(unfinishscript);
                }
            }

        }
        // Active tasks get the same lookup, and each block is found at its first occurrence in the
        // whole script.
        for(int k = scene.activeTasks.size() - 1; k >= 0; k--){
            TaskEntry task = (TaskEntry) scene.activeTasks.elementAt(k);
            s = task.done && task.started ? "AllFinish" : task.done ? "Finish" : "UnFinish";
            int finishindex = script.indexOf(String.valueOf((new StringBuffer("@phase")).append(task.id).append(s).append("Start")), 0);
            if(finishindex != -1){
                int finishend = script.indexOf("\r\n", finishindex);
                String finishscript = script.substring(finishend + 1, script.indexOf("@phaseEnd", finishend));
                finishscript = finishscript.trim();
                parseScript(finishscript);
            }
            // A task that is both done and started also gets its
            // '@phase<id>FinishAndAllFinishStart' block, parsed after its AllFinish block.
            if(task.done && task.started){
                int allfinishindex = script.indexOf(String.valueOf((new StringBuffer("@phase")).append(task.id).append("FinishAndAllFinish").append("Start")), 0);
                if(allfinishindex != -1){
                    int allfinishend = script.indexOf("\r\n", allfinishindex);
                    String allfinishscript = script.substring(allfinishend + 1, script.indexOf("@phaseEnd", allfinishend));
                    allfinishscript = allfinishscript.trim();
                    parseScript(allfinishscript);
                }
            }
        }

    }

    /** 10 : 解析对象的事件块（@beS ... @beE），并挂到对应对象上 */
    void parseObjectBlock(String script, int type)
    {
        // The owner id comes from '@id' and is looked up with findById in the list for type (16
        // for actors, 50 for areas). addRecord and setItems are called on the result without a
        // null check, so the owner must already exist. A 'noTaskID' whose task is present skips
        // the whole section.
        int idIndex = script.indexOf("@id", 0);
        if(idIndex != -1){
            int mbeginindex = script.indexOf("=", idIndex);
            int mendindex = script.indexOf("\r\n", mbeginindex);
            String mid = script.substring(mbeginindex + 1, mendindex);
            int ownerId = Integer.parseInt(mid);
            int noTaskIndex = script.indexOf("noTaskID", 0);
            if(noTaskIndex != -1){
                int taskbeginindex = script.indexOf("=", noTaskIndex);
                int taskendindex = script.indexOf("\r\n", taskbeginindex);
                int taskId = Integer.parseInt(script.substring(taskbeginindex + 1, taskendindex));
                if(isTaskPresent(taskId))
                    return;
            }
            RecordTable record = findById(ownerId, type);
            // Each '@beS' to '@beE' span is one event block, and its id is the first '@beid' value
            // after '@beS', ending at '\r\n'.
            int selIndex = script.indexOf("@beS", 0);
            while(selIndex != -1){
                int selend = script.indexOf("@beE", selIndex);
                // The span passed on starts at '@beS' and stops before '@beE', so markers such as
                // '@auto' are looked up in this block only.
                String beFlagText = script.substring(selIndex, selend);
                int beIdBegin = script.indexOf("=", script.indexOf("@beid", selIndex));
                int beIdEnd = script.indexOf("\r\n", beIdBegin);
                String idText = script.substring(beIdBegin + 1, beIdEnd);
                int beIdValue = Integer.parseInt(idText);
                Vector vectorRecord = null;
                // Blocks whose id scene.hasUsedFlag reports are skipped and add no record.
                if(!scene.hasUsedFlag(beIdValue))
                    vectorRecord = parseEventBlock(beFlagText, record, beIdValue);
                selIndex = script.indexOf("@beS", selend);
                if(vectorRecord != null && vectorRecord.size() > 0)
                    record.addRecord(vectorRecord);
            }
            // Passes record.records through scene.parseRecords and stores the result with
            // setItems, once after the loop, even when no block was added.
            record.setItems(scene.parseRecords(record.records));
        }

    }

    /** 11 : 解析地图上对象信息类 */
    void parseSprite(String script)
    {
        // Uses the same tags as parseRole but has no walk or direction data. The actor always
        // faces up, skips PatrolActor.updateIdleFrame, and is added to scene.animators with false.
        int si = script.indexOf("@objID", 0);
        int objid = 0;
        if(si != -1){
            int objbeginindex = script.indexOf("=", si);
            int objendindex = script.indexOf("\r\n", objbeginindex);
            objid = Integer.parseInt(script.substring(objbeginindex + 1, objendindex));
        }
        int idIndex = script.indexOf("@id", 0);
        if(idIndex != -1){
            int mbeginindex = script.indexOf("=", idIndex);
            int mendindex = script.indexOf("\r\n", mbeginindex);
            int mid = Integer.parseInt(script.substring(mbeginindex + 1, mendindex));
            int xi = script.indexOf("@x", 0);
            int x = 0;
            if(xi != -1){
                int beginxindex = script.indexOf("=", xi);
                int endxindex = script.indexOf("\r\n", beginxindex);
                x = Integer.parseInt(script.substring(beginxindex + 1, endxindex));
            }
            int yi = script.indexOf("@y", 0);
            int y = 0;
            if(yi != -1){
                int beginyindex = script.indexOf("=", yi);
                int endyindex = script.indexOf("\r\n", beginyindex);
                y = Integer.parseInt(script.substring(beginyindex + 1, endyindex));
            }
            PatrolActor patrolactor = new PatrolActor(scene, GameScreen.toPixelX(x), GameScreen.toPixelY(y), 0, scene.cellSize, objid, mid, 1);
            patrolactor.direction = 0;
            // scene.animators is replaced by the array that addCard returns.
            scene.animators = scene.addCard(scene.animators, patrolactor, false);
        }
    }

    /** 12 : 解 析 地 图 中 存 在 的 可 开 的 宝 箱 信 息 ， 并 做 相 应 的 记 录 */
    void parseBox(String script)
    {
        // Boxes already listed in scene.cachedItems are skipped before any other tag is read.
        // @boxID, @item, @type, @x and @y are required, each ending with "\r\n".
        int boxbegin = script.indexOf("=", script.indexOf("@boxID", 0));
        int boxend = script.indexOf("\r\n", boxbegin);
        int boxId = Integer.parseInt(script.substring(boxbegin + 1, boxend));
        if(containsId(boxId))
            return;
        int ibegin = script.indexOf("=", script.indexOf("@item", 0));
        int iend = script.indexOf("\r\n", ibegin);
        int itemid = Integer.parseInt(script.substring(ibegin + 1, iend));
        int tbegin = script.indexOf("=", script.indexOf("@type", 0));
        int tend = script.indexOf("\r\n", tbegin);
        int boxtype = Integer.parseInt(script.substring(tbegin + 1, tend));
        int xbegin = script.indexOf("=", script.indexOf("@x", 0));
        int xend = script.indexOf("\r\n", xbegin);
        int boxx = Integer.parseInt(script.substring(xbegin + 1, xend));
        int ybegin = script.indexOf("=", script.indexOf("@y", 0));
        int yend = script.indexOf("\r\n", ybegin);
        int boxy = Integer.parseInt(script.substring(ybegin + 1, yend));
        // With '@level', an '@itype' line is also required, and the item becomes
        // ItemTable.pickRandom(type, level, ...), drawn now, replacing the '@item' value read
        // above.
        int levelbegin = script.indexOf("@level", 0);
        if(levelbegin != -1){
            int lbegin = script.indexOf("=", levelbegin);
            int lend = script.indexOf("\r\n", lbegin);
            int level = Integer.parseInt(script.substring(lbegin + 1, lend));
            int itbegin = script.indexOf("=", script.indexOf("@itype", 0));
            int itend = script.indexOf("\r\n", itbegin);
            int type = Integer.parseInt(script.substring(itbegin + 1, itend));
            itemid = ItemTable.pickRandom(type, level, GameScreen.random, scene);
        }
        // Box coordinates are tiles converted to pixels, and the Sprite is appended to
        // scene.eventList.
        Sprite box = createEntity(itemid, boxId, GameScreen.toPixelX(boxx), GameScreen.toPixelY(boxy), -1, boxtype);
        scene.eventList.addElement(box);
    }

    /** 13 : 根据地图号读取对应的 es 脚本 */
    void loadMapEvents(int mapnum)
    {
        // Reads '/maps/<n>es' and applies it with flag 0, so only '@noAttack' changes the pause
        // state. A null or empty resource parses nothing.
        String s = GameScreen.canvas.readTextResource(String.valueOf((new StringBuffer("/maps/")).append(mapnum).append("es")));
        if(s == null || s.equals(""))
        {
            System.gc();
        } else {
            applyScript(s, 0);
            System.gc();
        }

    }

    /** 14 : 根据地图解析可生成的怪物信息、级别、等级、最大可生成数 */
    void parseMapSettings(String script)
    {
        // Expects '@maxCount=N|', '@mID=spec,spec|' and '@level=a,b,...'; @maxCount and @mID need
        // a closing '|', and @level may end the text. Example:
        // '@maxCount=3|@mID=5&3#@magic=#@attackid=#@grate=0|@level=2,6' sets enemyCount 3, appends
        // one spec, sets bulletCount to 2 and spawnMax to 6.
        int mi = script.indexOf("=", script.indexOf("@maxCount=", 0));
        String ma = script.substring(mi + 1, script.indexOf("|", mi));
        scene.enemyCount = Integer.parseInt(ma);
        mi = script.indexOf("=", script.indexOf("@mID=", 0));
        ma = script.substring(mi + 1, script.indexOf("|", mi));
        // Monster specs are separated by ',' and use '#' inside, so the whole list fits before the
        // '|' that ends the @mID field. A spec must not contain ','. Each parsed spec is appended
        // to scene.encounterGroups, which is not cleared here.
        int si = ma.indexOf(",", 0);
        int ei = 0;
        for(; si != -1; si = ma.indexOf(",", si))
        {
            String spec = ma.substring(ei, si);
            si++;
            ei = si;
            Frame monsterspec = parseMonsterSpec(spec);
            scene.encounterGroups.addElement(monsterspec);
        }

        // When the loop ends, si is -1, so the text after the last comma, or the whole list when
        // there is no comma, is always parsed as the final spec.
        if(si == -1)
        {
            String spec = ma.substring(ei, ma.length());
            Frame monsterSpec = parseMonsterSpec(spec);
            scene.encounterGroups.addElement(monsterSpec);
        }
        mi = script.indexOf("=", script.indexOf("@level", 0));
        int mend = script.indexOf("|", mi);
        if(mend == -1)
            mend = script.length();
        mi++;
        ma = script.substring(mi, mend);
        si = ma.indexOf(",", 0);
        ei = 0;
        // Each value before a comma overwrites scene.bulletCount, so only the last of them stays,
        // and the value after the last comma sets scene.spawnMax. With a single value, bulletCount
        // is left unchanged.
        for(; si != -1; si = ma.indexOf(",", ei)){
            String cut = ma.substring(ei, si);
            ei = si + 1;
            scene.bulletCount = Integer.parseInt(cut);
        }

        if(si == -1)
        {
            String spec = ma.substring(ei, ma.length());
            scene.spawnMax = Integer.parseInt(spec);
        }
    }

    /**
     * 15 : 根据地图号读取对应的 ss 脚本
     */
    void loadMapStatic(int mapnum)
    {
        // Same as loadMapEvents but for the '/maps/<n>ss' resource, so map 3 reads '/maps/3ss'.
        String s = GameScreen.canvas.readTextResource(String.valueOf((new StringBuffer("/maps/")).append(mapnum).append("ss")));
        if(s == null || s.equals(""))
        {
            System.gc();
        } else {
            applyScript(s, 0);
            System.gc();
        }
    }
}
