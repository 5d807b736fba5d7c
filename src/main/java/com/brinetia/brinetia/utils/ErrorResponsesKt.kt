package com.brinetia.brinetia.utils
