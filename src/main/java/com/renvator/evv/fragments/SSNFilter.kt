package com.renvator.evv.fragments

import android.text.InputFilter

import java.util.regex.Pattern

/**
 * Filters run in array order: the custom filter first, then an 11-character cap, which is the
 * length of a formatted SSN like "123-45-6789".
 */
object SSNFilter {

    // SSN Filter Construction, comprises of pass type filter and lenghtfilter

    val filter: Array<InputFilter>
        get() {
            val validTypesNumbers = "0123456789".toCharArray()
            val validTypesDashes = "--".toCharArray()
            // Returning null keeps the inserted text, and returning a sequence replaces it. The
            // index `i` counts within the inserted text, not the field. The first character that
            // matches a branch decides the result, so pasting "12a45" yields "1245".
            return arrayOf(

                //open custom input filter
                InputFilter { source, start, end, dest, dstart, dend ->

                    //define custom ssn mask, concise string plus number of digits
                    val regex1 = "[0-9]{3}-[0-9]{2}-[0-9]{4}"

                    //pattern to parse against given mask
                    val ssnPattern = Pattern.compile(regex1)

                    //matcher checks given string against given pattern
                    val matcher = ssnPattern.matcher(source)

                    //return null/nothing since no changes to SSN string char sequence are needed
                    if (matcher.matches()) { return@InputFilter null }

                    //for each iteration through number of positions in text field for edit text
                    for (i in start until end) {

                        //retrieve each letter or character at each position in text field for ssn edit text
                        val checkType = source[i]

                        //if a non-digit character is at a dash position
                        if (!validTypesNumbers.contains(checkType) && (i == 4 || i == 7)) {

                            //builder collecting only the dashes of the sequence
                            val dashBuilder = StringBuilder()

                            //for each processed position in our sequence
                            for (loopPosIndex in source.indices) {

                                //retrieve the char at each position in the sequence
                                val retrievedCharFromSequence = source[loopPosIndex]

                                //if the char retrieved is a dash
                                if (validTypesDashes.contains(retrievedCharFromSequence)) {

                                    //append that character to sequence
                                    dashBuilder.append(retrievedCharFromSequence)
                                }

                            }

                            //filter will now return dashbuilder
                            return@InputFilter dashBuilder

                        } else if (!validTypesDashes.contains(checkType) && i != 4 && i != 7) {

                            //replace things that were not dashes or numbers
                            val builder = StringBuilder()
                            // This branch keeps only the digits from the whole inserted text,
                            // dropping any dashes.
                            for (j in source.indices) {
                                val entered = source[j]

                                //if any numbers were entered
                                if (validTypesNumbers.contains(entered)) {
                                    builder.append(entered)
                                }
                            }

                            //filter will now only return numbers, and no dashes
                            return@InputFilter builder
                        }
                    }
                    // The inserted text is kept unchanged when no character triggered a branch, as
                    // with a lone "-".
                    null
                },
                InputFilter.LengthFilter(11) //close custom inputfilter for ssn
            ) //close concise array
        }
}//close object
