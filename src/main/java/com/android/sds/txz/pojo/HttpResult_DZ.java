/*
 * Adds an address block to the common returncode and msg reply. Its three string fields default to
 * empty, but the address object itself stays null when the reply has none.
 */
package com.android.sds.txz.pojo;

/**
 * 地址列表接口返回：address 为类别、层级和以“、”分隔的地址名称
 */
public class HttpResult_DZ extends HttpResult {
    private Address address;

    public Address getaddress() {
        return address;
    }

    public static class Address {
        private String lb = "";
        private String cj = "";
        private String dzz = "";

        public String getlb() {
            return lb;
        }

        public String getcj() {
            return cj;
        }

        public String getdzz() {
            return dzz;
        }
    }
}
