// Stand-in for the vendor's service, which can't be had.
package com.velvivex.standin;
final class Conversations { Conversations(StandInServer s) {} void register() {} }
