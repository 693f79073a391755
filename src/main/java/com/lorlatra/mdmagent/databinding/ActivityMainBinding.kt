/*
 * Inflates the activity_main layout and looks up its eight child views by id a single time, so
 * callers get typed references; the private constructor leaves inflate as the only way to build
 * one.
 */
package com.lorlatra.mdmagent.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.lorlatra.mdmagent.R

/** Views de activity_main, como o view binding as geraria. */
class ActivityMainBinding private constructor(
    val root: LinearLayout,
    val campoUrl: EditText,
    val campoCodigo: EditText,
    val botaoAtivar: Button,
    val botaoSincronizar: Button,
    val botaoReativar: Button,
    val versao: TextView,
    val status: TextView,
    val mensagem: TextView,
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // Inflated with no parent and not attached; the cast throws ClassCastException if the
            // layout's root is not a LinearLayout.
            val root = inflater.inflate(R.layout.activity_main, null, false) as LinearLayout
            // Each findViewById takes its view type from the matching constructor parameter.
            return ActivityMainBinding(
                root,
                root.findViewById(R.id.campoUrl),
                root.findViewById(R.id.campoCodigo),
                root.findViewById(R.id.botaoAtivar),
                root.findViewById(R.id.botaoSincronizar),
                root.findViewById(R.id.botaoReativar),
                root.findViewById(R.id.versao),
                root.findViewById(R.id.status),
                root.findViewById(R.id.mensagem),
            )
        }
    }
}
