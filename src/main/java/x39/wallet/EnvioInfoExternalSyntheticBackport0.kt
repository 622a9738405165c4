/*
 * Declares a public class with no members, constructor parameters or behavior.
 */
package x39.wallet

class EnvioInfoExternalSyntheticBackport0
