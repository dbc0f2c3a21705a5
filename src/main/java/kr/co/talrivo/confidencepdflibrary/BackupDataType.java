/*
 * Mutable record for one backed-up drawing action: database name, time, action and pen type, page,
 * two coordinate pairs, text, image path and pen color.
 */
package kr.co.talrivo.confidencepdflibrary;

import android.graphics.Color;

public class BackupDataType {
    public String database_Name;
    public String date_Time;
    public int action_Type;
    public int pen_Type;
    public boolean isStart; // 시작인가 아닌가 체크
    public int position_Page;
    public float position_X;
    public float position_Y;
    public float position_X2;
    public float position_Y2;
    public String lined_Text;
    public String imgae_Path;
    public int pen_Color;

    public BackupDataType(){
        database_Name = "";
        date_Time = "";
        action_Type = 0;
        pen_Type = 0;
        isStart = false;
        position_Page = 0;
        position_X = 0;
        position_Y = 0;
        position_X2 = 0;
        position_Y2 = 0;
        lined_Text = "";
        imgae_Path = "";
        // Every other field starts empty, zero or false, but the color starts black, so a record
        // whose color is never set does not carry the zero (transparent) color.
        pen_Color = Color.BLACK;
    }
}
