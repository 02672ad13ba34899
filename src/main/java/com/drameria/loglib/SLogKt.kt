package com.drameria.loglib
