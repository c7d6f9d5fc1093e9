package cz.brirevex.whittle.core.sync.account
