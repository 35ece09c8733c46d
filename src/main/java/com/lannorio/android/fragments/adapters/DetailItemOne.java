/*
 * Holds the data for one row of an editable profile or search form, in public fields that
 * rendering code reads directly. Each Show_ method turns the item into one row kind: it sets mType
 * from the ProfileEditListItem constants and fills the fields that kind uses. A second call
 * changes mType but leaves any fields only the first call set. The list and checkbox methods store
 * the string "0" for a missing value and "0" or "1" for booleans instead of null. A country row
 * can link to its region and maximum-distance items, and a search item can hold its
 * SearchFragment.
 */
package com.lannorio.android.fragments.adapters;

import com.lannorio.android.search.SearchFragment;

import java.util.ArrayList;
import java.util.List;

/*
 *  hasChanged allows us to find if the data in the user profile has changed.
 */
public class DetailItemOne {
    public Object mControl;
    public String mType;
    public String mLabel;
    public String mParameter_name;
    /**
     * Second value slot; age rows keep the upper bound here while mValue holds the lower bound.
     */
    public String value;
    public String mValue;
    public String mHint;
    public boolean isVisible =true;
    public ArrayList<String> mList;
    /**
     * Set together with mList by Show_ListWithArray and setMyKeysAndValues.
     */
    public ArrayList<String> mKeys;
    /**
     * Only Show_Country_List_With_Region sets this; unlike mValue, it is left null when no value
     * is given.
     */
    public String mCountryId;
    public boolean mIsExpandable = true;
    public boolean hasChanged;

	public boolean isMultipleSelection = false;
	public String dictName;
	/**
	 * Linked rows passed to Show_Country_List_With_Region; no other method here sets them.
	 */
	public DetailItemOne mRegionItem;
	public DetailItemOne mMaxDistanceItem;
	
	public SearchFragment mFragment;

    public DetailItemOne() {

    }

    public DetailItemOne(SearchFragment m) {
        mFragment = m;
    }

    public void setIsMultiple(boolean b) {
        isMultipleSelection = b;
    }

    public void Show_Title(String title) {
        mType = ProfileEditListItem.PROFILE_TITLE;
        mValue = title;
    }

    /**
     * The overloads without isExpandable keep mIsExpandable as it was, which is true for a new
     * item.
     */
    public void Show_Title(String title, boolean isExpandable) {
        mType = ProfileEditListItem.PROFILE_TITLE;
        mValue = title;
        mIsExpandable = isExpandable;
    }

    public void Show_Blue_Title(String title) {
        mType = ProfileEditListItem.PROFILE_BLUE_TITLE;
        mValue = title;
    }

    public void Show_Blue_Title(String title, boolean isExpandable) {
        mType = ProfileEditListItem.PROFILE_BLUE_TITLE;
        mValue = title;
        mIsExpandable = isExpandable;
    }

    public void Show_Background_Space() {
        mType = ProfileEditListItem.PROFILE_BACKGROUND_SPACE;
    }

    public void Show_Text(String parameter_name,
                          String hint, String value) {
        mType = ProfileEditListItem.PROFILE_TEXT;
        mParameter_name = parameter_name;

        mHint = hint;
        mValue = value;
    }

    public void Show_ListWithArray(String parameter_name,
                                   String label, ArrayList<String> keys, ArrayList<String> list, String value) {
        mKeys = keys;
        mType = ProfileEditListItem.PROFILE_LIST_ARRAY;
        mParameter_name = parameter_name;

        mLabel = label;
        mList = list;
        // A null selection is stored as "0", here and in the other list methods.
        if (value == null) {
            mValue = "0";
        } else {
            mValue = value;
        }
    }

    public void setMyKeysAndValues(ArrayList<String> keys, ArrayList<String> values) {
        mKeys = keys;
        mList = values;
    }

    public void Show_List(String parameter_name,
                          String label, String dictName, Integer value) {
        mType = ProfileEditListItem.PROFILE_LIST;
        mParameter_name = parameter_name;

        mLabel = label;

        this.dictName = dictName;
        if (value == null) {
            mValue = "0";
        } else {
            mValue = value.toString();
        }
    }

    public void Show_List(String parameter_name,
                          String label, String dictName, String value) {
        mType = ProfileEditListItem.PROFILE_LIST;
        mParameter_name = parameter_name;

        mLabel = label;

        this.dictName = dictName;
        if (value == null) {
            mValue = "0";
        } else {
            mValue = value;
        }
    }

    public void Show_Country_List_With_Region(String parameter_name,
                                              String label, String dictName, String value, DetailItemOne region, DetailItemOne maxDistance) {
        mType = ProfileEditListItem.PROFILE_LIST_WITH_REGION;
        mParameter_name = parameter_name;

        mLabel = label;

        this.dictName = dictName;
        mRegionItem = region;
        mMaxDistanceItem = maxDistance;
        mCountryId = value;
        if (value == null) {
            mValue = "0";
        } else {
            mValue = value;
        }
    }

    public void Show_CheckBox(String parameter_name, String label,
                              Boolean value) {
        mType = ProfileEditListItem.PROFILE_CHECKBOX;
        mParameter_name = parameter_name;

        mLabel = label;
        // Null counts as unchecked. Comparing with false unboxes the Boolean, which is why the
        // null test must come first.
        if (value == null || value == false) {
            mValue = "0";
        } else {
            mValue = "1";
        }
    }

    public void Show_CheckBox_On_left(String parameter_name, String label,
                                      Boolean value) {
        mType = ProfileEditListItem.PROFILE_CHECKBOX_LEFT;
        mParameter_name = parameter_name;

        mLabel = label;
        if (value == null || value == false) {
            mValue = "0";
        } else {
            mValue = "1";
        }
    }

    public void Show_CheckBox_On_left_line(String parameter_name, String label,
                                           Boolean value) {
        mType = ProfileEditListItem.PROFILE_CHECKBOX_LEFT_LINE;
        mParameter_name = parameter_name;

        mLabel = label;
        if (value == null || value == false) {
            mValue = "0";
        } else {
            mValue = "1";
        }
    }

    public void Show_AgeBetween(String title, int minAge, int maxAge) {
        mType = ProfileEditListItem.PROFILE_AGE;
        mLabel = title;
        // The bounds are ordered first, and then the both-zero case takes the defaults. (30, 25)
        // becomes 30 to 30, while (0, 0) becomes 18 to 33.
        if (maxAge < minAge) {
            maxAge = minAge;
        }
        if (minAge == 0 && maxAge == 0) {
            minAge = 18;
            maxAge = 33;
        }
        mValue = String.valueOf(minAge);
        value = String.valueOf(maxAge);
    }

    public void Show_AgeBetween_Object(String title, Object minAge, Object maxAge) {
        // Only the type of minAge chooses the branch, and maxAge is cast the same way. Any other
        // type leaves the item unchanged, and a non-numeric string makes parseInt throw.
        if (minAge instanceof String)
            Show_AgeBetween(title, Integer.parseInt((String) minAge), Integer.parseInt((String) maxAge));
        else if (minAge instanceof Integer)
            Show_AgeBetween(title, (Integer) minAge, (Integer) maxAge);
    }

    public void Show_TransGenderAlert(String parameter_name, String label) {
        mType = ProfileEditListItem.PROFILE_TRANSGENDER;
        mParameter_name = parameter_name;
        // For this row kind the label goes into mValue, not mLabel.
        mValue = label;
    }

    public void Show_Interest(List<String> interests) {
        mType = ProfileEditListItem.PROFILE_INTEREST;
        // A null list becomes an empty one, so mList can be iterated without a null check.
        if (interests == null) {
            mList = new ArrayList<String>();
        } else {
            mList = (ArrayList<String>) interests;            
        }
    }

}
