// Stand-in for the vendor's service, which can't be had.
package com.velvivex.standin;
final class Events { Events(StandInServer s) {} void register() {} }
