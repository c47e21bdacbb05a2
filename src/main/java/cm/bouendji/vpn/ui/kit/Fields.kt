/*
 * Provides single-line text inputs and a switch styled from theme tokens. A private Field wraps
 * BasicTextField with a placeholder and an accessibility description. FormRow and SearchField each
 * put that Field in a row with weight 1, so it takes the width left after the label, prefix or
 * padding. Input is fully controlled: value comes from the caller and every edit goes to the
 * change callback, so the caller must store the new text and pass it back or the field will not
 * change. PillSwitch is controlled the same way.
 */
package cm.bouendji.vpn.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cm.bouendji.vpn.ui.theme.Fonts
import cm.bouendji.vpn.ui.theme.LocalTokens

/** Champ de saisie sur une ligne, avec [placeholder] tant qu'il est vide. */
@Composable
private fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    description: String,
    modifier: Modifier,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    isMono: Boolean = false,
) {
    val t = LocalTokens.current
    // BasicTextField has no label of its own, so the description is attached through semantics;
    // FormRow passes its label and SearchField its placeholder. A null font family when isMono is
    // false leaves the default family.
    BasicTextField(
        value, onValueChange,
        modifier.semantics { contentDescription = description },
        textStyle = TextStyle(color = t.label, fontSize = 16.sp, fontFamily = if (isMono) Fonts.mono else null),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(t.accent),
        decorationBox = { inner ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder is drawn under the editable text in the same Box and disappears
                // as soon as value holds any character, even a space. It tests the caller's value
                // rather than the displayed text, so it also hides once a password field has
                // input.
                if (value.isEmpty()) T(placeholder, t.label3, 16.sp, maxLines = 1)
                // inner is the actual editable text; the decoration box draws it once, above the
                // placeholder.
                inner()
            }
        },
    )
}

/** Rangée de formulaire : libellé à gauche, champ à droite. */
@Composable
fun FormRow(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    prefix: String? = null,
    isPassword: Boolean = false,
    isMono: Boolean = false,
) {
    val t = LocalTokens.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 112dp label width lines up the fields of stacked FormRows; a longer label is
        // cut to one line with an ellipsis.
        T(label, t.label, 16.sp, maxLines = 1, modifier = Modifier.width(112.dp))
        // The prefix is static text in front of the field, not part of value, so it cannot be
        // edited and never reaches onValueChange.
        if (prefix != null) {
            T(prefix, t.label2, 16.sp)
            Spacer(Modifier.width(6.dp))
        }
        Field(value, onValueChange, placeholder, label, Modifier.weight(1f), keyboardType, isPassword, isMono)
    }
}

/** Champ de recherche. */
@Composable
fun SearchField(value: String, onChange: (String) -> Unit, placeholder: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(LocalTokens.current.fill)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The placeholder is also passed as the description, so screen readers announce the search
        // field by it.
        Field(value, onChange, placeholder, placeholder, Modifier.weight(1f))
    }
}

/** Interrupteur aux couleurs du thème. */
@Composable
fun PillSwitch(on: Boolean, onChange: (Boolean) -> Unit) {
    val t = LocalTokens.current
    // Only the colors change. The unchecked border is set to the track color (fill), so an
    // unchecked switch shows no separate outline.
    Switch(
        checked = on,
        onCheckedChange = onChange,
        colors = SwitchDefaults.colors(
            checkedThumbColor = t.onAccent, checkedTrackColor = t.accent,
            uncheckedThumbColor = t.surfaceElev, uncheckedTrackColor = t.fill, uncheckedBorderColor = t.fill,
        ),
    )
}
