package com.belrazo.binder.ui.vo;

public class BinderPageVO extends EntityVO {
}
