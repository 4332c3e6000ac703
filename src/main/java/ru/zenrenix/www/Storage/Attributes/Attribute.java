/*
 * Holds one attribute definition that can be serialized, together with its type constraints,
 * allowed values and display colour, plus helpers that derive text and background colours, a
 * default number and enum labels from those fields.
 */
package ru.zenrenix.www.Storage.Attributes;

import android.graphics.Color;

import java.io.Serializable;
import java.util.ArrayList;

import ru.zenrenix.www.misc.AttributeField;

public class Attribute implements Serializable
{
    public int id;

    public int valueType;
    public String name;
    public String shortName;
    public boolean isGlobal;
    public boolean isHidden;
    public int rgbColor;
    public float sum;
    public float percent;

    public int typeStrMaxLen;

    public float typeNumMinValue;
    public float typeNumMaxValue;
    public int typeNumFracLen;
    public float typeNumIncrement;
    public ArrayList<Float> typeNumListValues = new ArrayList<>();

    public ArrayList<AttributeField> typeEnumValues = new ArrayList<>();

    public String curValue;

    public boolean isExistShortName()
    {
        return shortName != null && !"".equals(shortName);
    }

    /**
     * The weights 290, 587 and 123 add up to 1000, so the threshold 130000 means a weighted
     * brightness of 130 out of 255. For example, a colour whose low byte is 255 and whose other
     * bytes are 0 gives 73950, which is below the threshold, so the text is white.
     */
    public int getTextColor()
    {
        // The stored colour keeps red in the lowest byte and blue in the third byte, so the
        // channels are unpacked in that order, not in Android's ARGB order.
        int red = rgbColor & 0x000000FF;
        int green = (rgbColor >> 8) & 0x000000FF;
        int blue = (rgbColor >> 16) & 0x000000FF;

        int summ = red * 290 + green * 587 + blue * 123;

        return summ >= 130000 ? 0xFF000000 : 0xFFFFFFFF;
    }

    public int getBackgroundColor()
    {
        int red = rgbColor & 0x000000FF;
        int green = (rgbColor >> 8) & 0x000000FF;
        int blue = (rgbColor >> 16) & 0x000000FF;

        return Color.rgb(red, green, blue);
    }

    /**
     * Returns the value of smallest magnitude that the bounds allow. For example, 2..8 gives 2,
     * -8..-3 gives -3, and -5..10 gives 0 because the range crosses zero.
     */
    public float getDefNumValue() {
        if(typeNumMinValue >= 0 && typeNumMaxValue >= 0)
            return Math.min(typeNumMinValue, typeNumMaxValue);

        if(typeNumMinValue < 0 && typeNumMaxValue < 0)
            return Math.max(typeNumMinValue, typeNumMaxValue);

        return 0;
    }

    /**
     * Linear search that returns the label of the first field with a matching index, or an empty
     * string when none matches.
     */
    public String getEnumValue(int attrIndex)
    {
        for(AttributeField attr: typeEnumValues)
            if(attr.getAttrIndex() == attrIndex)
                return attr.getStrValue();

        return "";
    }
}
