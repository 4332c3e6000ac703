/*
 * Keeps a single process-wide store of attribute definitions and of the current global attribute
 * values. Both are read from serialized files when the store is first created. After that, the
 * global values are replaced each time the network subject reports success, and the definitions
 * change through setAttributes, which sorts them and writes both files. The typed getters join the
 * two: the definition's value type decides how a global value is turned into an int, a float or a
 * string, and whether a default is used when the value is absent.
 */
package ru.zenrenix.www.Storage.Attributes;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.SubjectWrapper;
import ru.zenrenix.www.misc.AttributeField;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.misc.GlobalAttribute;
import ru.zenrenix.www.misc.GlobalAttributes;
import ru.zenrenix.www.utils.Utils;

public class AttributesStorage
{
    private static volatile AttributesStorage instance;

    /**
     * Null until a file has loaded or setAttributes has run, so every reader checks it before use.
     */
    private Attributes attributes;
    private GlobalAttributes globalAttributes;

    /**
     * Handle to the subscription made in the constructor.
     */
    Disposable globalAttrDisp;

    /**
     * load runs before the subscription, so data read from disk is in place before any network
     * result can replace it.
     */
    private AttributesStorage()
    {
        load();

        globalAttrDisp = Network.getInstance().globalAttributeSubject.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((SubjectWrapper wrapper) -> {
            // The global list is refilled on the main thread. A failed result leaves the previous
            // values untouched, and a new list is kept only in memory until the next save.
            if (wrapper.getSuccess())
            {
                if (globalAttributes != null)
                    globalAttributes.clear();
                else
                    globalAttributes = new GlobalAttributes();

                for (Object obj : wrapper.getList())
                    if (obj instanceof GlobalAttribute)
                        globalAttributes.add((GlobalAttribute) obj);
            }
        });
    }

    /**
     * Double-checked locking. The volatile field makes the fully built instance visible to other
     * threads after the lock is released.
     */
    public static AttributesStorage getInstance()
    {
        if (instance == null)
            synchronized (AttributesStorage.class)
            {
                if (instance == null)
                    instance = new AttributesStorage();
            }

        return instance;
    }

    public int getVersion()
    {
        return attributes != null ? attributes.getVersion() : 0;
    }

    public Attribute getAttributeById(int id)
    {
        return attributes != null ? attributes.getById(id) : null;
    }

    public Attribute getAttributeByInd(int ind)
    {
        // An index outside the list, or a missing list, gives null rather than an exception.
        return attributes != null && ind >= 0 && ind < attributes.size() ? attributes.get(ind) : null;
    }

    /**
     * isGetFromArray chooses between the caller's set and the stored set, and a null caller set
     * returns 0 at once. Num, NumList and Enum values are rounded, so 2.5 gives 3 and -2.5 gives
     * -2. Bool gives 1 or 0. Any other type, or a missing definition or value, gives 0.
     */
    public int getGlobalAttributeInt(int id, boolean isGetFromArray, GlobalAttributes curAttributes)
    {
        Attribute attr = getAttributeById(id);
        GlobalAttribute globalAttr;
        int result = 0;

        if (isGetFromArray)
        {
            if(curAttributes == null)
                return result;

            globalAttr = curAttributes.getById(id);
        }
        else
            globalAttr = getGlobalAttributeById(id);

        if (attr != null && globalAttr != null)
            switch (Enums.AttrValueTypeEnum.value(attr.valueType))
            {
                case Num:
                case NumList:
                case Enum:
                    result = Math.round(globalAttr.getNumValue());
                    break;
                case Bool:
                    result = globalAttr.getBoolValue() ? 1 : 0;
                    break;
            }

        return result;
    }

    /**
     * Unlike the int version, a missing global value falls back to a default: the first list entry
     * for NumList, the value nearest zero within the bounds for Num, and 0 for Enum. Other types
     * always give 0.
     */
    public float getGlobalAttributeFloat(int id, boolean isGetFromArray, GlobalAttributes curAttributes)
    {
        Attribute attr = getAttributeById(id);
        GlobalAttribute globalAttr;
        float result = 0;

        if (isGetFromArray)
        {
            if(curAttributes == null)
                return result;

            globalAttr = curAttributes.getById(id);
        }
        else
            globalAttr = getGlobalAttributeById(id);

        if (attr == null)
            return result;

        switch (Enums.AttrValueTypeEnum.value(attr.valueType))
        {
            case NumList:
                if(globalAttr == null)
                    result = attr.typeNumListValues.size() > 0 ? attr.typeNumListValues.get(0) : 0;
                else
                    result = globalAttr.getNumValue();

                break;
            case Num:
                if(globalAttr == null)
                    result = attr.getDefNumValue();
                else
                    result = globalAttr.getNumValue();

                break;
            case Enum:
                if(globalAttr != null)
                    result = globalAttr.getNumValue();

                break;
        }

        return result;
    }

    /**
     * Translates a position in the caller's set into an attribute id and reads that id from the
     * same set.
     */
    public float getGlobalAttributeFloatByIndex(int ind, GlobalAttributes curAttributes)
    {
        if(curAttributes == null)
            return 0;

        return getGlobalAttributeFloat(curAttributes.getIdByIndex(ind), true, curAttributes);
    }

    /**
     * Gives an empty string when the definition or the value is missing, or when the type is
     * neither Str nor Enum.
     */
    public String getGlobalAttributeString(int id, boolean isGetFromArray, GlobalAttributes curAttributes)
    {
        Attribute attr = getAttributeById(id);
        GlobalAttribute globalAttr;
        String result = "";

        if(isGetFromArray)
        {
            if(curAttributes == null)
                return result;

            globalAttr = curAttributes.getById(id);
        }
        else
            globalAttr = getGlobalAttributeById(id);

        if (attr == null || globalAttr == null)
            return result;

        switch (Enums.AttrValueTypeEnum.value(attr.valueType))
        {
            case Str:
                result = globalAttr.getStrValue();
                break;
            case Enum:
                for (AttributeField field : attr.typeEnumValues)
                {
                    // The cast truncates toward zero, so 1.9 picks field 1, whereas the int getter
                    // would round it to 2. If no field matches, the result stays empty.
                    if(field.getAttrIndex() == (int)globalAttr.getNumValue())
                    {
                        result = field.getStrValue();
                        break;
                    }
                }

                break;
        }

        return result;
    }

    public GlobalAttribute getGlobalAttributeById(int id)
    {
        return globalAttributes != null ? globalAttributes.getById(id) : null;
    }

    /**
     * The argument must not be null, because it is sorted straight away. The return-home attribute
     * is chosen from the sorted list before both files are written.
     */
    public void setAttributes(Attributes attr)
    {
        attributes = attr;

        attributes.sort();

        setReturnAttribute();
        save();
    }

    private void save()
    {
        Utils.saveFileBySerializable("Attributes.dat", attributes);
        Utils.saveFileBySerializable("GlobalAttributes.dat", globalAttributes);
    }

    /**
     * Runs only when the use_coorp flag is set. Each attribute whose name matches the home name,
     * ignoring case, is passed to the server settings, in list order.
     */
    private void setReturnAttribute()
    {
        if (Core.getBoolean(R.bool.use_coorp))
        {
            if (attributes != null)
            {
                for (Attribute attr : attributes)
                {
                    if (attr.name.equalsIgnoreCase(Core.getString(R.string.s_home_name)))
                    {
                        ServerSettings.setReturnHomeAttribute(attr);
                    }
                }
            }
        }
    }

    /**
     * Either file may be missing or unreadable, which leaves the matching field null.
     * setReturnAttribute then does nothing, because it checks attributes for null.
     */
    private void load()
    {
        attributes = (Attributes) Utils.loadFileBySerializable("Attributes.dat");
        globalAttributes = (GlobalAttributes) Utils.loadFileBySerializable("GlobalAttributes.dat");

        setReturnAttribute();
    }

    /**
     * Empties only the list in memory. The file on disk keeps the old definitions until the next
     * setAttributes.
     */
    public void clearAttributes()
    {
        if (attributes != null)
        {
            attributes.clear();
        }
    }
}
