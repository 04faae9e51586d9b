/*
 * The signed-out screen: a sign-in form (server address, e-mail, password) and the way into demo
 * mode. The fields are kept here; the error, the spinner and the theme come from the caller.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.R
import vn.brareto.algaesmart.data.ThemeMode
import vn.brareto.algaesmart.ui.components.cardSurface
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

@Composable
fun LoginScreen(
    lastEmail: String,
    lastServerUrl: String,
    isLoading: Boolean,
    error: String?,
    themeMode: ThemeMode,
    onToggleThemeMode: () -> Unit,
    onLogin: (email: String, password: String, serverUrl: String) -> Unit,
    onClearError: () -> Unit,
    onEnterDemo: () -> Unit,
) {
    val c = LocalAlgaeColors.current
    var serverUrl by rememberSaveable(lastServerUrl) { mutableStateOf(lastServerUrl) }
    var email by rememberSaveable(lastEmail) { mutableStateOf(lastEmail) }
    var password by rememberSaveable { mutableStateOf("") }
    // Any edit clears a shown error.
    val clearError = { if (error != null) onClearError() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.canvas)
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(R.drawable.ic_algaesmart_logo),
                contentDescription = "AlgaeSmart MES",
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)),
            )
            Spacer(Modifier.width(10.dp))
            Text("AlgaeSmart MES", color = c.textPrimary, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            IconButton(onClick = onToggleThemeMode, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector = if (themeMode == ThemeMode.OUTDOOR_LIGHT) Icons.Rounded.DarkMode else Icons.Rounded.WbSunny,
                    contentDescription = "Đổi giao diện Sáng / Tối",
                    tint = c.textPrimary,
                )
            }
        }
        Column(
            modifier = Modifier.cardSurface(c).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("Đăng nhập", color = c.textPrimary, style = MaterialTheme.typography.titleMedium)
            OutlinedTextField(
                value = serverUrl, onValueChange = { serverUrl = it; clearError() },
                label = { Text("Địa chỉ máy chủ") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            OutlinedTextField(
                value = email, onValueChange = { email = it; clearError() },
                label = { Text("Email / Tên đăng nhập") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            )
            OutlinedTextField(
                value = password, onValueChange = { password = it; clearError() },
                label = { Text("Mật khẩu") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            )
            if (error != null) Text(error, color = c.dangerFg, style = MaterialTheme.typography.bodySmall)
            Button(
                onClick = { onLogin(email.trim(), password, serverUrl) },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                if (isLoading) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Đăng nhập")
            }
        }
        OutlinedButton(
            onClick = onEnterDemo,
            enabled = !isLoading,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
        ) { Text("👁️ Vào Chế độ Xem trước (Demo)") }
    }
}
