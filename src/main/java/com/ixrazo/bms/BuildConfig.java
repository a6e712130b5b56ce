package com.ixrazo.bms;

/**
 * Автоматически генерируемый класс с информацией о сборке приложения.
 */
public final class BuildConfig {

    /** Идентификатор приложения */
    public static final String APPLICATION_ID = "com.ixrazo.bms";

    /** Тип сборки: debug / release */
    public static final String BUILD_TYPE = "release";

    /** Версия приложения */
    public static final String VERSION_NAME = "1.2";

    /** Номер версии приложения */
    public static final int VERSION_CODE = 3;

    /** Debug-режим */
    public static final boolean DEBUG = false;
}
