/*
 * Turns a server's watched-files registration options into a registration on
 * SendDidChangeWatchedFilesChangeApplier. It runs as an extension on a CoroutineScope, so the
 * caller needs both this action and a scope as receivers.
 */
package dev.editor.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import kotlinx.coroutines.CoroutineScope
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

internal class RegisterWatchersAction(
  private val applier: SendDidChangeWatchedFilesChangeApplier,
  private val configuration: LanguageServerConfiguration<*>,
  private val options: DidChangeWatchedFilesRegistrationOptions,
) {

  suspend operator fun CoroutineScope.invoke() {
    SendDidChangeWatchedFilesChangeApplier.register(
      applier = applier,
      configuration = configuration,
      id = applier.registrationIdentifier(),
      watchers = options.watchers
    )
  }
}
