/*
 * Gson model of a response whose rows array is read into RowsDTO objects exposed through getters
 * only; rows stays null when the JSON has no rows key.
 */
package com.prirara.renvinix.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class OtaNameList {
    private List<RowsDTO> rows;

    public List<RowsDTO> getRows() {
        return rows;
    }

    /**
     * One row: text fields, the two ints sku and ver, and the type name in three variants; missing
     * JSON keys leave strings null and ints 0.
     */
    public static class RowsDTO {
        private String name;
        private String model;
        private int sku;
        private String bin;
        private int ver;
        /**
         * The three type-name fields come from snake_case JSON keys through SerializedName; the
         * other fields use their own names.
         */
        @SerializedName("type_name")
        private String typeName;
        @SerializedName("type_name_en")
        private String typeNameEn;
        @SerializedName("type_name_other")
        private String typeNameOther;
        private String image;

        public String getName() {
            return name;
        }

        public String getModel() {
            return model;
        }

        public int getSku() {
            return sku;
        }

        public String getBin() {
            return bin;
        }

        public int getVer() {
            return ver;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getTypeNameEn() {
            return typeNameEn;
        }

        public String getTypeNameOther() {
            return typeNameOther;
        }

        public String getImage() {
            return image;
        }
    }
}
