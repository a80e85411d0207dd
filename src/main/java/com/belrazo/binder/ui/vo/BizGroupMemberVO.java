/*
 * An EntityVO for business group members with nothing added to it.
 */
package com.belrazo.binder.ui.vo;

public class BizGroupMemberVO extends EntityVO {
}
