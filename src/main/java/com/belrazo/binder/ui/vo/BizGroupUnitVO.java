/*
 * An EntityVO for business group units with nothing added to it.
 */
package com.belrazo.binder.ui.vo;

public class BizGroupUnitVO extends EntityVO {
}
