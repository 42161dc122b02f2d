// Stand-in for the API status annotations.
package org.jetbrains.annotations

class ApiStatus {
  annotation class ScheduledForRemoval(val inVersion: String)
}
