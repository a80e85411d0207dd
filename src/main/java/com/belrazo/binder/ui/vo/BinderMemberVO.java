/*
 * An EntityVO for binder members that adds only the KEY constant.
 */
package com.belrazo.binder.ui.vo;

public class BinderMemberVO extends EntityVO {
    public static final String KEY = "BinderMemberVO";
}
