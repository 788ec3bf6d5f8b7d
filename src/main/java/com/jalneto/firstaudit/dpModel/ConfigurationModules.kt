package com.jalneto.firstaudit.dpModel

// Function form of configurationModules, kept in its own file so the two JVM getters do not clash.
fun getConfigurationModules(): AppConfigurationMapper = MapperExtensions.getConfigurationData()
