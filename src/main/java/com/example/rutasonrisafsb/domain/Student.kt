/*
 * Holds the student's activation record, the rule for who may enter the route, the checks on the
 * two activation fields, and the name and code a diploma shows.
 */
package com.example.rutasonrisafsb.domain

/** The code that turns admin mode on. */
const val ADMIN_CODE = "RUTA-ADMIN"

data class StudentProfile(val studentName: String, val accessCode: String, val activationTimestamp: Long)

fun canEnterAdventure(mode: UserMode, profile: StudentProfile?) = mode == UserMode.ADMIN || profile != null

/** Letters (tildes, ñ and ü included) and spaces, not blank, at most 60 characters. */
object StudentNameValidator {
    private val pattern = Regex("[A-Za-zÁÉÍÓÚáéíóúÑñÜü ]{1,60}")

    /**
     * The regex alone accepts a string of only spaces, so isNotBlank is what rejects it. A name
     * containing a digit fails the pattern.
     */
    fun isValid(name: String) = name.isNotBlank() && pattern.matches(name)
}

/** 4 to 20 letters, digits or hyphens once trimmed. */
object AccessCodeValidator {
    private val pattern = Regex("[A-Za-z0-9-]{4,20}")

    fun isValid(code: String) = pattern.matches(code.trim())
}

data class DiplomaIdentity(val name: String, val code: String)

/**
 * Admin mode always shows the test name with a fixed code, whatever the profile. Normal mode
 * without a profile gets two empty strings.
 */
fun diplomaIdentity(mode: UserMode, profile: StudentProfile?, testName: String) =
    if (mode == UserMode.ADMIN) DiplomaIdentity(testName, "PRUEBA")
    else DiplomaIdentity(profile?.studentName.orEmpty(), profile?.accessCode.orEmpty())
