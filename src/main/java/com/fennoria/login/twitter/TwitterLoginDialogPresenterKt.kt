package com.fennoria.login.twitter
