// Stand-in for the host platform: sensitive-field arguments of an export (no members are used).
package kd.bos.entity.plugin.args;

public class SensitiveArgs {
}
