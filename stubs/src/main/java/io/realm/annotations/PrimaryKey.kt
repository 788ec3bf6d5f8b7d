// Stands in for io.realm.annotations.PrimaryKey: marks the field rows are kept by.
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
