/*
 * Gson data holder for a category list. Each Category carries an id, name, description, order
 * string, focus flag, version, pack attributes and pack content entries, and the content entries
 * reuse the Content type from MtsPackListGson. Categories sort by their numeric order, and the
 * list getters return an empty Vector instead of null.
 */
package jp.norvemex.mobileid.installer.pack.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Vector;

/**
 * MTSサーバのcategoryJson用のPOJO
 */
public class MtsCategoryGson implements Serializable {

    @SerializedName("categoriesList")
    private Vector<Category> mCategoriesList;

    /**
     * Stores the empty Vector it creates, so items a caller adds to it stay with this object.
     */
    public Vector<Category> getCategoriesList() {
        if (mCategoriesList == null) {
            mCategoriesList = new Vector<Category>();
        }
        return mCategoriesList;
    }

    public class Category implements Comparable<Category>, Serializable {
        @SerializedName("id")
        private String mId;
        @SerializedName("name")
        private String mName;
        @SerializedName("desc")
        private String mDesc;
        @SerializedName("order")
        private String mOrder;
        @SerializedName("focus")
        private boolean mFocus;
        @SerializedName("ver")
        private String mVer;
        @SerializedName("attributes")
        private Attributes mAttributes;
        @SerializedName("content")
        private Vector<MtsPackListGson.PackMts.Content> mContentList;

        public String getID() {
            return mId;
        }

        public String getName() {
            return mName;
        }

        public String getDesc() {
            return mDesc;
        }

        public String getOrder() {
            return mOrder;
        }

        public boolean getFocus() {
            return mFocus;
        }

        public String getVer() {
            return mVer;
        }

        public Attributes getAttributes() {
            return mAttributes;
        }

        /**
         * Unlike getCategoriesList, this getter does not store the empty Vector it returns for a
         * missing list, so anything added to it is lost and each call returns a fresh one.
         */
        public Vector<MtsPackListGson.PackMts.Content> getContentList() {
            if (mContentList == null) {
                return new Vector<MtsPackListGson.PackMts.Content>();
            }
            return mContentList;
        }

        @Override
        public int compareTo(Category another) {
            // Orders are parsed as integers, so "3" sorts before "10" and the method returns -1,
            // where a string comparison would put "10" first; a null or non-numeric order throws
            // NumberFormatException.
            int thisOrder = Integer.valueOf(this.getOrder());
            int anotherOrder = Integer.valueOf(another.getOrder());
            int result = 0;
            if (thisOrder < anotherOrder) {
                result = -1;
            } else if (thisOrder == anotherOrder) {
                result = 0;
            } else if (thisOrder > anotherOrder) {
                result = 1;
            }
            return result;
        }

        public class Attributes implements Serializable {
            @SerializedName("pack_id")
            private String mPackId;
            @SerializedName("pack_type")
            private String mPackType;

            public String getPackId() {
                return mPackId;
            }

            public String getPackType() {
                return mPackType;
            }
        }
    }
}
